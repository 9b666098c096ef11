package org.lordelio.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The application-wide logger, for code that has no logger of its own.
 */
public final class AppLogger {
    private static final Logger log = LogManager.getLogger("org.lordelio");

    private AppLogger() {
    }

    public static void debug(String msg, Throwable t) {
        log.debug(msg, t);
    }
}
