package com.garlavo.common.parser.reflect;

import com.garlavo.common.parser.exception.ParserException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills an object's fields from the direct child elements of an element, by the {@link AutoFill}
 * rules: the element named by the key (or field name), under the path's direct children; arrays
 * from all such elements in order; nested beans filled from their element. A missing element or a
 * value that does not fit leaves the field as it is; fields of other types are skipped.
 */
public class XMLAutoFill {

    public static void fill(Object target, Element element) throws ParserException {
        for (Field field : FieldRules.fillableFields(target.getClass())) {
            Element scope = element;
            for (String segment : FieldRules.pathOf(field)) {
                if ((scope = firstChild(scope, segment)) == null) {
                    break;
                }
            }
            if (scope == null) {
                continue;
            }
            String key = FieldRules.keyOf(field);
            Class<?> type = field.getType();
            if (type.isArray()) {
                List<Element> children = children(scope, key);
                Class<?> componentType = type.getComponentType();
                if (children.isEmpty() || !FieldRules.isSimple(componentType) && !FieldRules.isBean(componentType)) {
                    continue;
                }
                Object array = Array.newInstance(componentType, children.size());
                for (int i = 0; i < children.size(); ++i) {
                    Object value = valueOf(componentType, children.get(i));
                    if (value != null) {
                        Array.set(array, i, value);
                    }
                }
                FieldRules.set(field, target, array);
            } else {
                Element child = firstChild(scope, key);
                Object value = child != null ? valueOf(type, child) : null;
                if (value != null) {
                    FieldRules.set(field, target, value);
                }
            }
        }
    }

    private static Object valueOf(Class<?> type, Element element) throws ParserException {
        if (FieldRules.isSimple(type)) {
            return FieldRules.fromText(type, element.getTextContent());
        }
        if (FieldRules.isBean(type)) {
            Object bean = FieldRules.newBean(type);
            fill(bean, element);
            return bean;
        }
        return null;
    }

    private static Element firstChild(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
