package com.melrelix.core;

import java.util.Map;

/** {@link Configs} settings: a system property, else the environment variable, else the default. */
public final class Configs {
    /** The failed unlock attempts allowed before a logout. */
    public static final String CONFIG_CONNECTION_UNLOCK_ATTEMPTS = "MELRELIX_CONNECTION_UNLOCK_ATTEMPTS";

    /** The typed defaults of the keys read with {@link #get(String)}. */
    private static final Map<String, Object> DEFAULTS = Map.of(
            "MELRELIX_SERVER_HOST", "localhost",
            "MELRELIX_SERVER_PORT", 7456,
            CONFIG_CONNECTION_UNLOCK_ATTEMPTS, 3,
            "MELRELIX_ECHO_HOST", "echo");

    private Configs() {}

    /** @return the setting of that key, else the default. */
    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key, System.getenv(key));
        return value != null ? value : defaultValue;
    }

    /** @return the setting of that key, of its default's type. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        Object defaultValue = DEFAULTS.get(key);
        String value = get(key, null);
        if (value == null) return (T) defaultValue;
        return (T) (defaultValue instanceof Integer ? Integer.valueOf(value.trim()) : value);
    }
}
