package com.melrelix.core;

import org.json.JSONObject;

/** {@link Property} a named value of a job or group. */
public class Property {
    /** {@link Type} - what a property is used for. */
    public enum Type {
        /** A request parameter. */
        PARAMETER,
        /** A request header. */
        HEADER,
        /** A variable for {@code ${name}} expansion. */
        VARIABLE,
        /** A default value for new jobs of a group. */
        TEMPLATE
    }

    private final String name;
    private final String value;
    private final Type type;
    private final boolean secret;

    /** {@link Property#Property(String, String, Type, boolean)}. */
    public Property(String name, String value, Type type, boolean secret) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.secret = secret;
    }

    /** @return the name. */
    public String getName() {
        return name;
    }

    /** @return the value. */
    public String getValue() {
        return value;
    }

    /** @return the {@link Type}. */
    public Type getType() {
        return type;
    }

    /** @return true if the value is secret. */
    public boolean isSecret() {
        return secret;
    }

    /** @return the JSON form, a secret's value left out unless secrets are shown. */
    public JSONObject toJSON(boolean showSecrets) {
        JSONObject json = new JSONObject().put("name", name).put("type", type.name()).put("secret", secret);
        if (showSecrets || !secret) json.put("value", value);
        return json;
    }

    /** @return the {@link Property} of a JSON form. */
    public static Property fromJSON(JSONObject json) {
        return new Property(json.getString("name"), json.optString("value"), Type.valueOf(json.getString("type")),
                json.optBoolean("secret"));
    }
}
