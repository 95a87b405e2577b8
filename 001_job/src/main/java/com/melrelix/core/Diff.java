package com.melrelix.core;

import java.util.Objects;
import org.json.JSONArray;

/** {@link Diff} compares two values. */
public final class Diff {
    private Diff() {}

    /** @return an empty array when equal, else {@code [from, to]}. */
    public static JSONArray diff(Object from, Object to) {
        if (Objects.equals(from, to) || from instanceof JSONArray && ((JSONArray) from).similar(to)) return new JSONArray();
        return new JSONArray().put(from == null ? org.json.JSONObject.NULL : from).put(to == null ? org.json.JSONObject.NULL : to);
    }
}
