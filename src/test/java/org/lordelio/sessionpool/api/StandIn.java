package org.lordelio.sessionpool.api;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.lordelio.config.model.SwingConfig;
import org.lordelio.swingprocess.ProcessPrepareParams;

/**
 * The stand-in application as the app that the tests start, and a wait for what it does.
 */
public final class StandIn {

    private StandIn() {
    }

    public static ProcessPrepareParams prepareParams() {
        return new ProcessPrepareParams(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    }

    public static SwingConfig config() {
        SwingConfig config = new SwingConfig();
        config.setClassPath(System.getProperty("java.class.path"));
        config.setMainClass("org.lordelio.stubs.StandInApplication");
        return config;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
