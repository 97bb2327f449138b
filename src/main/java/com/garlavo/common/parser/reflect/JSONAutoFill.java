package com.garlavo.common.parser.reflect;

import com.garlavo.common.parser.exception.ParserException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills an object's fields from a JSON object by the {@link AutoFill} rules: the key (or field
 * name) inside the objects named by the path; arrays from JSON arrays; nested beans from JSON
 * objects; numbers and booleans also from their text. A missing key or a value that does not fit
 * leaves the field as it is; fields of other types are skipped.
 */
public class JSONAutoFill {

    public static void fill(Object target, JSONObject json) throws ParserException {
        for (Field field : FieldRules.fillableFields(target.getClass())) {
            JSONObject scope = json;
            for (String segment : FieldRules.pathOf(field)) {
                if ((scope = scope.optJSONObject(segment)) == null) {
                    break;
                }
            }
            if (scope == null) {
                continue;
            }
            Object value = valueOf(field.getType(), scope.opt(FieldRules.keyOf(field)));
            if (value != null) {
                FieldRules.set(field, target, value);
            }
        }
    }

    private static Object valueOf(Class<?> type, Object json) throws ParserException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (type.isArray()) {
            Class<?> componentType = type.getComponentType();
            if (!(json instanceof JSONArray) || !FieldRules.isSimple(componentType) && !FieldRules.isBean(componentType)) {
                return null;
            }
            JSONArray jsonArray = (JSONArray) json;
            Object array = Array.newInstance(componentType, jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                Object value = valueOf(componentType, jsonArray.opt(i));
                if (value != null) {
                    Array.set(array, i, value);
                }
            }
            return array;
        }
        if (FieldRules.isSimple(type)) {
            if (json instanceof JSONObject || json instanceof JSONArray) {
                return null;
            }
            if (json instanceof Number && type != String.class && type != boolean.class && type != Boolean.class) {
                Number number = (Number) json;
                return type == int.class || type == Integer.class ? (Object) number.intValue() : (Object) number.longValue();
            }
            return FieldRules.fromText(type, json.toString());
        }
        if (FieldRules.isBean(type) && json instanceof JSONObject) {
            Object bean = FieldRules.newBean(type);
            fill(bean, (JSONObject) json);
            return bean;
        }
        return null;
    }
}
