// Stand-in for Firebase Realtime Database (firebase-database) written for this app: paths, key order and value conversion.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    /** Keys that read as 32-bit integers come first, by number; all other keys follow as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a, true), y = asIndex(b, true);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private Values() {
    }

    static List<String> parsePath(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            // Only these five characters are refused here; the real client also refuses keys
            // holding ASCII control characters.
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid key in path '" + path + "': " + key);
            }
            keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }

    static List<String> append(List<String> path, String child) {
        List<String> keys = new ArrayList<>(path);
        keys.addAll(parsePath(child));
        return Collections.unmodifiableList(keys);
    }

    /** Turns a written value into a tree node: null for nothing, a leaf, or a TreeMap of children. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            boolean whole = d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e15;
            return whole ? (Object) (long) d : (Object) d;
        }
        // Here a Character becomes a one-letter String and an Enum its toString(); the real mapper
        // rejects Character values and writes an enum by its name().
        if (value instanceof Character || value instanceof Enum) return value.toString();
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Any map key is turned into a String here, while the real mapper throws for maps
                // whose keys are not Strings.
                putChild(children, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) value) putChild(children, String.valueOf(index++), element);
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Arrays are not supported, use a List: " + value.getClass());
        } else {
            for (Map.Entry<String, Object> property : properties(value).entrySet()) {
                putChild(children, property.getKey(), property.getValue());
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(TreeMap<String, Object> children, String key, Object value) {
        Object node = toNode(value);
        if (node != null) children.put(key, node);
    }

    /** An object's public getters (getX, isX) and public fields, named as its own fields are. */
    private static Map<String, Object> properties(Object bean) {
        Map<String, Object> result = new HashMap<>();
        Class<?> type = bean.getClass();
        try {
            // Annotations are not consulted in this stub, so @Exclude members are still written
            // and @PropertyName does not rename anything, unlike the real mapper.
            for (Method method : type.getMethods()) {
                String name = method.getName();
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                        || method.getDeclaringClass() == Object.class) continue;
                String stripped;
                if (name.startsWith("get") && name.length() > 3) stripped = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    stripped = name.substring(2);
                } else continue;
                result.put(propertyName(type, name, stripped), method.invoke(bean));
            }
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) result.put(field.getName(), field.get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not read " + type.getName() + ": " + e);
        }
        return result;
    }

    private static String propertyName(Class<?> type, String getter, String stripped) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(getter) || field.getName().equalsIgnoreCase(stripped)) return field.getName();
            }
        }
        return Character.toLowerCase(stripped.charAt(0)) + stripped.substring(1);
    }

    /** A fresh copy of a node as the app reads it: HashMap, ArrayList (for index keys) or a leaf. */
    static Object toPlain(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<?, ?> children = (TreeMap<?, ?>) node;
        Integer last = asIndex((String) children.lastKey(), false);
        boolean indexed = last != null && last < 2 * children.size();
        for (Object key : children.keySet()) indexed &= asIndex((String) key, false) != null;
        if (indexed) {
            Object[] list = new Object[last + 1];
            for (Map.Entry<?, ?> entry : children.entrySet()) {
                list[asIndex((String) entry.getKey(), false)] = toPlain(entry.getValue());
            }
            return new ArrayList<>(Arrays.asList(list));
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : children.entrySet()) map.put((String) entry.getKey(), toPlain(entry.getValue()));
        return map;
    }

    private static Integer asIndex(String key, boolean allowNegative) {
        if (!key.matches(allowNegative ? "-?(0|[1-9][0-9]{0,9})" : "0|[1-9][0-9]{0,9}")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }
}
