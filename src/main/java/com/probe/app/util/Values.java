package com.probe.app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lenient conversions of stored or typed values: numbers, text and JSON.
 */
public final class Values {

    private Values() {
    }

    public static boolean toBoolean(Object value) {
        return toBooleanOr(value, false);
    }

    /** A Boolean, or the text "true" or "false"; def for anything else. */
    public static boolean toBooleanOr(Object value, boolean def) {
        if (value instanceof Boolean) { return (Boolean) value; }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            if ("true".equalsIgnoreCase(text)) { return true; }
            if ("false".equalsIgnoreCase(text)) { return false; }
        }
        return def;
    }

    public static float toFloatOrZero(Object value) {
        if (value instanceof Number) { return ((Number) value).floatValue(); }
        try {
            return value instanceof CharSequence ? Float.parseFloat(value.toString().trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Numbers and number text, truncated: "12.7" gives 12. */
    public static int toIntOrZero(Object value) {
        if (value instanceof Number) { return ((Number) value).intValue(); }
        try {
            return value instanceof CharSequence ? (int) Double.parseDouble(value.toString().trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A map as it is, JSON object text parsed, else a new empty mutable map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(Object value) {
        if (value instanceof Map) { return (Map<String, Object>) value; }
        Map<String, Object> empty = new LinkedHashMap<String, Object>();
        return value instanceof CharSequence ? AppUtils.parseJsonToMap(value.toString(), empty) : empty;
    }

    public static String toTextOrEmpty(Object value) {
        return value == null ? "" : value.toString();
    }
}
