package com.probe.app.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Small text helpers for the list rows, tips and scores.
 */
public final class Strings {

    private Strings() {
    }

    public static <T> void addIfNotNull(List<? super T> list, T item) {
        if (item != null) { list.add(item); }
    }

    /** JSON array text as a list (nested arrays as lists, objects as maps), else null. */
    @SuppressWarnings("unchecked")
    public static List<Object> asList(String text) {
        if (text == null) { return null; }
        try {
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONArray ? (List<Object>) AppUtils.fromJson(value) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    public static String checkMark(boolean value) {
        return value ? "\u2713" : "\u2717";
    }

    /** a and b joined by sep; an empty or null side is left out. */
    public static String concatWithSeparator(String a, String b, String sep) {
        if (a == null || a.isEmpty()) { return b == null ? "" : b; }
        if (b == null || b.isEmpty()) { return a; }
        return a + sep + b;
    }

    public static boolean containsItem(Object item, Object... items) {
        for (Object each : items) {
            if (Objects.equals(item, each)) { return true; }
        }
        return false;
    }

    /** Below 1024 the number itself, else one decimal and K, M, G or T in steps of 1024. */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) { return String.valueOf(bytes); }
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < 3) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%c", value, "KMGT".charAt(unit));
    }

    /** Adds a zero-width space after separators inside words, so long paths and names can wrap. */
    public static String insertZeroWidthSpaces(String text) {
        return text == null ? null : text.replaceAll("([/_,;=|.:-])(?=[^\\s\\d])", "$1\u200B");
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    /** The parts joined by sep, or null when any part is null. */
    public static String joinAllOrNull(String sep, Object... parts) {
        List<String> texts = new ArrayList<String>();
        for (Object part : parts) {
            if (part == null) { return null; }
            texts.add(part.toString());
        }
        return TextUtils.join(sep, texts);
    }

    /** One "key: value" line per entry; "" for a null or empty map. */
    public static String joinEntries(Map<?, ?> map) {
        if (map == null) { return ""; }
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            lines.add(entry.getKey() + ": " + entry.getValue());
        }
        return TextUtils.join("\n", lines);
    }

    public static String toStringOr(Object value, String def) {
        return value == null ? def : value.toString();
    }
}
