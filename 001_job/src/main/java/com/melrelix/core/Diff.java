package com.melrelix.core;

import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONObject;

/** {@link Diff} compares two values. */
public final class Diff {
    private Diff() {}

    /** @return an empty array when equal, else {@code [from, to]}. */
    public static JSONArray diff(Object from, Object to) {
        if (Objects.equals(from, to) || from instanceof JSONArray && ((JSONArray) from).similar(to)) return new JSONArray();
        return new JSONArray().put(from == null ? JSONObject.NULL : from).put(to == null ? JSONObject.NULL : to);
    }
}
