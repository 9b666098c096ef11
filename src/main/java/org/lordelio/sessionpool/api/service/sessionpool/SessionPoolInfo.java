/*
 * Describes one session pool's identity and limits. load builds it from sessionpool.* system
 * properties and falls back to a default for each integer that is missing or fails to parse. The
 * public constructor takes every value directly. There are no setters, so a built instance can
 * only be read.
 */
package org.lordelio.sessionpool.api.service.sessionpool;

import org.lordelio.util.ParseUtils;

public class SessionPoolInfo {
    private String id; // sessionpool.id
    private int priority; // sessionpool.priority
    private int maxInstances; // sessionpool.instances.max
    private int websocketWatcherInterval; // sessionpool.websocketWatcher.interval
    private boolean configurable; // sessionpool.configurable
    private boolean idleAllowed; // sessionpool.idleAllowed
    private int maxIdleInstances; // sessionpool.instances.maxIdle

    private boolean staticSP; // sessionpool.static

    /**
     * Leaves every field at its Java default (null, 0, false) until the values are filled in.
     */
    private SessionPoolInfo() {
        // read back by Jackson from the pool's frames
    }

    public SessionPoolInfo(String id, int priority, int maxInstances, int websocketWatcherInterval, boolean configurable, boolean idleAllowed, int maxIdleInstances, boolean staticSP) {
        this.id = id;
        this.priority = priority;
        this.maxInstances = maxInstances;
        this.websocketWatcherInterval = websocketWatcherInterval;
        this.configurable = configurable;
        this.idleAllowed = idleAllowed;
        this.maxIdleInstances = maxIdleInstances;
        this.staticSP = staticSP;
    }

    public static SessionPoolInfo load() {
        // The id has no default, so it is null when the property is unset.
        String id = System.getProperty("sessionpool.id");
        int priority = parseIntOrDefault(System.getProperty("sessionpool.priority", "1"), 1);
        // Both instance limits default to -1, here and for the maxIdle property.
        int maxInstances = parseIntOrDefault(System.getProperty("sessionpool.instances.max", "-1"), -1);
        int websocketWatcherInterval = parseIntOrDefault(System.getProperty("sessionpool.websocketWatcher.interval", "1"), 1);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a set but
        // different value such as "yes" turns these true-by-default flags off.
        boolean configurable = Boolean.parseBoolean(System.getProperty("sessionpool.configurable", "true"));
        boolean idleAllowed = Boolean.parseBoolean(System.getProperty("sessionpool.idleAllowed", "true"));
        int maxIdleInstances = parseIntOrDefault(System.getProperty("sessionpool.instances.maxIdle", "-1"), -1);
        boolean staticSP = Boolean.parseBoolean(System.getProperty("sessionpool.static", "true"));
        return new SessionPoolInfo(id, priority, maxInstances, websocketWatcherInterval, configurable, idleAllowed, maxIdleInstances, staticSP);
    }

    /**
     * The default string given to getProperty only covers an unset property; def covers a value
     * that tryParseInt returns null for, e.g. sessionpool.priority=abc yields 1.
     */
    private static int parseIntOrDefault(String prop, int def) {
        Integer val = ParseUtils.tryParseInt(prop);
        return val == null ? def : val;
    }

    public String getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public int getWebsocketWatcherInterval() {
        return websocketWatcherInterval;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public boolean isIdleAllowed() {
        return idleAllowed;
    }

    public int getMaxIdleInstances() {
        return maxIdleInstances;
    }

    public boolean isStaticSP() {
        return staticSP;
    }
}
