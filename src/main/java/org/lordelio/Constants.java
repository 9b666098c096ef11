package org.lordelio;

public final class Constants {

    /**
     * A system message from an application older than this (ms) is not acted on.
     */
    public static final long APP_SYSTEM_MSG_THRESHOLD = 5000L;

    public static final long IDLE_INSTANCES_CHECK_INTERVAL_MILLIS_DEFAULT = 1000L;

    public static final long IDLE_INSTANCES_STATUS_CHECK_INTERVAL_MILLIS_DEFAULT = 10000L;

    private Constants() {
    }
}
