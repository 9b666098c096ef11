package org.lordelio.sessionpool.api;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.concurrent.Callable;

import org.lordelio.config.model.SwingConfig;
import org.lordelio.model.cluster.out.SessionPoolFrameMsgOut;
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

    /**
     * A server's frame from JSON where single quotes stand for double ones, and CONFIG(n) for the
     * stand-in's config with n idle instances.
     */
    public static SessionPoolFrameMsgOut frame(String json) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        SwingConfig config = config();
        for (int idle = 0; idle < 3; idle++) {
            config.setIdleInstances(idle);
            json = json.replace("CONFIG(" + idle + ")", mapper.writeValueAsString(config).replace('"', '\''));
        }
        return mapper.readValue(json.replace('\'', '"'), SessionPoolFrameMsgOut.class);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
