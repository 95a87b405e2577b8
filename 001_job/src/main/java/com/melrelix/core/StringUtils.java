package com.melrelix.core;

import java.util.StringJoiner;

/** {@link StringUtils} string helpers. */
public final class StringUtils {
    private StringUtils() {}

    /** @return true for null or an empty {@code toString()}. */
    public static boolean isNullOrEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    /** @return what stands before the marker, trimmed. */
    public static String stripComment(String value, String marker) {
        int index = value.indexOf(marker);
        return (index < 0 ? value : value.substring(0, index)).trim();
    }

    /** @return the values joined with the separator. */
    public static String join(String separator, Iterable<?> values) {
        StringJoiner result = new StringJoiner(separator);
        values.forEach(value -> result.add(String.valueOf(value)));
        return result.toString();
    }
}
