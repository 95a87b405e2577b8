package com.melrelix.core;

/** {@link Program} facts about the running program. */
public final class Program {
    private Program() {}

    /** @return the operating system name. */
    public static String getOs() {
        return System.getProperty("os.name");
    }

    /** @return the jar's Implementation-Version, else {@code development}. */
    public static String getVersion() {
        String version = Program.class.getPackage().getImplementationVersion();
        return version != null ? version : "development";
    }
}
