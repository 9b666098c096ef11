/*
 * Carries idle-instance limits: required instance counts keyed by string, plus overall and idle
 * maximums. The map reference is stored and returned as given, so outside changes to it show
 * through.
 */
package org.lordelio.sessionpool.api.service.swingprocess;

import java.util.Map;

public class IdleInstanceConfig {

    private Map<String, Integer> requiredInstances;
    private int maxInstances;
    private int maxIdleInstances;

    public IdleInstanceConfig(Map<String, Integer> requiredInstances, int maxInstances, int maxIdleInstances) {
        this.requiredInstances = requiredInstances;
        this.maxInstances = maxInstances;
        this.maxIdleInstances = maxIdleInstances;
    }

    public Map<String, Integer> getRequiredInstances() {
        return requiredInstances;
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public int getMaxIdleInstances() {
        return maxIdleInstances;
    }
}
