package org.lordelio.util;

import java.io.File;

/**
 * Names the files that application instances log into when a session log dir is configured.
 */
public final class SessionLogsUtil {

    private SessionLogsUtil() {
    }

    /**
     * Replaces every character that is not a letter, digit, dot, dash or underscore with '_'.
     */
    public static String normalizeForFileName(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * &lt;dir&gt;/&lt;app path&gt;_&lt;instance id&gt;[_&lt;pid&gt;].log, names normalized.
     */
    public static String getSessionLogFileName(String dir, String instanceId, String appPath, String pid) {
        return dir + File.separator + normalizeForFileName(appPath) + "_" + normalizeForFileName(instanceId)
                + (pid == null ? "" : "_" + pid) + ".log";
    }

    public static class SessionLogAppenderParams {
        public final String sessionLogDir;

        public SessionLogAppenderParams(String sessionLogDir) {
            this.sessionLogDir = sessionLogDir;
        }
    }
}
