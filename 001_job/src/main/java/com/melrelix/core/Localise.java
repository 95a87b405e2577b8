package com.melrelix.core;

import org.apache.logging.log4j.Logger;

/** {@link Localise} formats user visible and logged text. */
public final class Localise {
    private Localise() {}

    /** @return the pattern formatted with the arguments, as {@link String#format}. */
    public static String format(String pattern, Object... args) {
        return String.format(pattern, args);
    }

    /** Logs the formatted text at info level. */
    public static void logInfo(Logger logger, String pattern, Object... args) {
        logger.info(format(pattern, args));
    }

    /** Logs the formatted text at error level. */
    public static void logError(Logger logger, String pattern, Object... args) {
        logger.error(format(pattern, args));
    }
}
