package com.garlavo.common.parser.reflect;

import com.garlavo.common.parser.exception.ParserException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The field rules XMLAutoFill and JSONAutoFill share. */
final class FieldRules {

    private FieldRules() {
    }

    /** Fields of the class and its superclasses, without static and ignored ones. */
    static List<Field> fillableFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                AutoFill autoFill = field.getAnnotation(AutoFill.class);
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || autoFill != null && autoFill.ignore()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** The annotation's key, or the field's own name. */
    static String keyOf(Field field) {
        AutoFill autoFill = field.getAnnotation(AutoFill.class);
        return autoFill != null && autoFill.key().length() != 0 ? autoFill.key() : field.getName();
    }

    /** The path segments to descend through first ("a/b" gives two); none without a path. */
    static String[] pathOf(Field field) {
        AutoFill autoFill = field.getAnnotation(AutoFill.class);
        return autoFill != null && autoFill.path().length() != 0 ? autoFill.path().split("/") : new String[0];
    }

    static boolean isSimple(Class<?> type) {
        return type == String.class || type == boolean.class || type == Boolean.class || type == int.class || type == Integer.class
                || type == long.class || type == Long.class;
    }

    /** A class of our own (not a platform one) that can be made with a no-arg constructor. */
    static boolean isBean(Class<?> type) {
        if (type.isPrimitive() || type.isArray() || type.isInterface() || type.isEnum() || Modifier.isAbstract(type.getModifiers())) {
            return false;
        }
        String name = type.getName();
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.") || name.startsWith("org.")) {
            return false;
        }
        try {
            type.getDeclaredConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    static Object newBean(Class<?> type) throws ParserException {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new ParserException("Cannot create " + type.getName(), e);
        }
    }

    /**
     * Converts text to a simple type: String as trimmed text (blank gives null), booleans from
     * "true"/"false" in any case, ints and longs from decimals. Returns null when it does not fit.
     */
    static Object fromText(Class<?> type, String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        if (type == String.class) {
            return text.length() == 0 ? null : text;
        }
        if (type == boolean.class || type == Boolean.class) {
            return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
        }
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(text);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    static void set(Field field, Object target, Object value) throws ParserException {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new ParserException("Cannot set " + field.getName(), e);
        }
    }
}
