package com.melrelix.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** {@link LogUtils} logging helpers. */
public final class LogUtils {
    private LogUtils() {}

    /** @return the {@link Logger} for a class. */
    public static Logger getLogger(Class<?> type) {
        return LogManager.getLogger(type);
    }
}
