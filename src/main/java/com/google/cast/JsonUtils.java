/*
 * Compares JSON texts by structure rather than by characters, and moves enum values to and from
 * JSON objects by integer code using reflection. areJsonStringsEquivalent parses both texts and
 * hands them to a recursive comparison. The enum helpers need a static fromInt(int) method and a
 * public int field named code on the enum type.
 */
package com.google.cast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    private static final Class<?>[] PARAMETER_TYPES = new Class[]{Integer.TYPE};

    private JsonUtils() {
    }

    /**
     * Objects match when they have the same key count and every key of the first maps to an
     * equivalent value in the second, in any order. Arrays must match element by element in order.
     * Anything else, including an object against an array, falls back to equals.
     */
    private static boolean jsonValuesEquivalent(Object value1, Object value2) {
        if ((value1 instanceof JSONObject) && (value2 instanceof JSONObject)) {
            JSONObject o1 = (JSONObject) value1;
            JSONObject o2 = (JSONObject) value2;
            if (o1.length() != o2.length()) {
                return false;
            }
            Iterator<String> keys = o1.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!o2.has(key)) {
                    return false;
                }
                try {
                    if (!jsonValuesEquivalent(o1.get(key), o2.get(key))) {
                        return false;
                    }
                } catch (JSONException e) {
                    return false;
                }
            }
            return true;
        } else if (!(value1 instanceof JSONArray) || !(value2 instanceof JSONArray)) {
            return value1.equals(value2);
        } else {
            JSONArray a1 = (JSONArray) value1;
            JSONArray a2 = (JSONArray) value2;
            if (a1.length() != a2.length()) {
                return false;
            }
            for (int i = 0; i < a1.length(); i++) {
                try {
                    if (!jsonValuesEquivalent(a1.get(i), a2.get(i))) {
                        return false;
                    }
                } catch (JSONException e) {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean areJsonStringsEquivalent(String obj1, String obj2) {
        if (obj1 == null && obj2 == null) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }
        // Object parsing is tried first, then array parsing, so an object compared with an array
        // ends false. For example, {"a":1,"b":[1,2]} and {"b":[1,2],"a":1} are equivalent, but
        // [1,2] and [2,1] are not.
        try {
            return jsonValuesEquivalent(new JSONObject(obj1), new JSONObject(obj2));
        } catch (JSONException e) {
            try {
                return jsonValuesEquivalent(new JSONArray(obj1), new JSONArray(obj2));
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    public static <E extends Enum<?>> E getEnumValue(JSONObject map, String key, E def, Class<E> type) {
        if (map.has(key)) {
            try {
                int code = map.getInt(key);
                Method method = type.getDeclaredMethod("fromInt", PARAMETER_TYPES);
                // Modifier bit 8 is static, which is required because the method is invoked with a
                // null receiver.
                if (!(method == null || (method.getModifiers() & 8) == 0)) {
                    return (E) method.invoke(null, code);
                }
            } catch (JSONException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        // Every failure returns the default: a missing key, a non-integer value, no fromInt
        // method, or fromInt throwing.
        return def;
    }

    /**
     * Returns false instead of throwing when the field is absent or inaccessible, or when the put
     * fails.
     */
    public static <E extends Enum<?>> boolean setEnumValue(JSONObject map, String key, E value) {
        try {
            map.put(key, value.getClass().getField("code").getInt(value));
            return true;
        } catch (JSONException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }
}
