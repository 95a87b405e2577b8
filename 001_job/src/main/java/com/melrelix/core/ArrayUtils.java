package com.melrelix.core;

import java.util.Arrays;
import java.util.List;

/** {@link ArrayUtils} array helpers. */
public final class ArrayUtils {
    private ArrayUtils() {}

    /** @return a fixed-size list of the given values. */
    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return Arrays.asList(values);
    }
}
