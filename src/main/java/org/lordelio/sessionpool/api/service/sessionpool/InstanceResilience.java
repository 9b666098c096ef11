/*
 * Holds the instance-resilience settings: an on/off flag, two heartbeat timeouts in milliseconds
 * and a descriptor directory. load reads them from JVM system properties and converts the timeouts
 * from seconds to milliseconds. buildDisabled returns a switched-off instance instead. Every field
 * stays mutable through its setter after construction.
 */
package org.lordelio.sessionpool.api.service.sessionpool;

import java.util.concurrent.TimeUnit;

public class InstanceResilience {
    private boolean enabled;
    private long instanceTimeout;
    private long sessionPoolTimeout;
    private String descriptorsDir;

    public static InstanceResilience load() {
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case, so a missing property leaves the feature off.
        boolean enabled = Boolean.getBoolean("sessionpool.instanceResilience.enabled");
        // The property is given in seconds: the default 60 becomes 60000 ms, and Long.getLong
        // falls back to 60 when the value is absent or not a valid long.
        long instanceTimeout = TimeUnit.SECONDS.toMillis(Long.getLong("sessionpool.instanceResilience.heartbeatTimeout.instance", 60));
        // The default of 10 seconds becomes 10000 ms.
        long sessionPoolTimeout = TimeUnit.SECONDS.toMillis(Long.getLong("sessionpool.instanceResilience.heartbeatTimeout.sessionpool", 10));
        String descriptorsDir = System.getProperty("sessionpool.instanceResilience.descriptors.dir", "descriptors");
        return new InstanceResilience(enabled, instanceTimeout, sessionPoolTimeout, descriptorsDir);
    }

    public static InstanceResilience buildDisabled() {
        // Both timeouts are zero and getDescriptorsDir returns null on this instance.
        return new InstanceResilience(false, 0, 0, null);
    }

    public InstanceResilience(boolean enabled, long instanceTimeout, long sessionPoolTimeout, String descriptorsDir) {
        this.enabled = enabled;
        this.instanceTimeout = instanceTimeout;
        this.sessionPoolTimeout = sessionPoolTimeout;
        this.descriptorsDir = descriptorsDir;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getInstanceTimeout() {
        return instanceTimeout;
    }

    public void setInstanceTimeout(long instanceTimeout) {
        this.instanceTimeout = instanceTimeout;
    }

    public long getSessionPoolTimeout() {
        return sessionPoolTimeout;
    }

    public void setSessionPoolTimeout(long sessionPoolTimeout) {
        this.sessionPoolTimeout = sessionPoolTimeout;
    }

    public String getDescriptorsDir() {
        return descriptorsDir;
    }

    public void setDescriptorsDir(String descriptorsDir) {
        this.descriptorsDir = descriptorsDir;
    }
}
