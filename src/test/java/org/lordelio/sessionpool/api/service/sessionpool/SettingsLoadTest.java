/*
 * Checks that the settings loaders read their system properties and fall back to defaults when a
 * value is not a number. Each test sets properties and then calls load(). The @After hook clears
 * all five properties, so one test's values don't leak into the next test or into other tests in
 * the same JVM.
 */
package org.lordelio.sessionpool.api.service.sessionpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SettingsLoadTest {

    @After
    public void clearProperties() {
        for (String p : new String[] { "sessionpool.priority", "sessionpool.instances.max", "sessionpool.instanceResilience.enabled",
                "sessionpool.instanceResilience.heartbeatTimeout.instance", "sessionpool.instanceResilience.heartbeatTimeout.sessionpool" }) {
            System.clearProperty(p);
        }
    }

    @Test
    public void sessionPoolInfoFallsBackToDefaultForNoNumber() {
        System.setProperty("sessionpool.priority", "high");
        System.setProperty("sessionpool.instances.max", "5");
        SessionPoolInfo info = SessionPoolInfo.load();
        // "high" is no int, so priority falls back to 1, while the valid "5" is taken as given and
        // the unset max idle count stays -1.
        assertEquals(1, info.getPriority());
        assertEquals(5, info.getMaxInstances());
        assertEquals(-1, info.getMaxIdleInstances());
    }

    @Test
    public void instanceResilienceReadsSecondsAndFallsBackForNoNumber() {
        System.setProperty("sessionpool.instanceResilience.enabled", "TRUE");
        System.setProperty("sessionpool.instanceResilience.heartbeatTimeout.instance", "soon");
        System.setProperty("sessionpool.instanceResilience.heartbeatTimeout.sessionpool", "3");
        InstanceResilience resilience = InstanceResilience.load();
        assertTrue(resilience.isEnabled());
        // Timeouts are read as seconds: "3" becomes 3000 ms, and "soon" falls back to 60000 ms;
        // the upper-case "TRUE" still enables resilience.
        assertEquals(60000, resilience.getInstanceTimeout());
        assertEquals(3000, resilience.getSessionPoolTimeout());
    }
}
