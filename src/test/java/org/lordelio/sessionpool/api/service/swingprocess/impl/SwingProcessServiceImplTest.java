/*
 * Tests the process service directly, without the pool. start() builds a service with or without
 * resilience and starts one process of the StandIn application for /app; the tests then launch,
 * kill or destroy it while polling its status. tearDown kills whatever is left and stops the
 * service. With resilience on, a descriptor and the process's stream files are written into the
 * temporary folder.
 */
package org.lordelio.sessionpool.api.service.swingprocess.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.lordelio.sessionpool.api.StandIn.waitFor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lordelio.config.model.SwingConfig;
import org.lordelio.server.common.service.swingprocess.ProcessStartupParams;
import org.lordelio.sessionpool.api.StandIn;
import org.lordelio.sessionpool.api.service.sessionpool.InstanceResilience;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcess;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessStatus;

public class SwingProcessServiceImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SwingProcessServiceImpl service;

    private SwingProcess start(boolean resilient, SwingConfig config) throws Exception {
        InstanceResilience resilience = resilient ? new InstanceResilience(true, 5000, 3000, tmp.getRoot().getPath()) : InstanceResilience.buildDisabled();
        service = new SwingProcessServiceImpl(new SessionPoolInfo("sp-test", 1, -1, 1, true, true, -1, true), resilience);
        service.start();
        // service is assigned before startProcess, so tearDown still cleans up when the start
        // throws, as in badBaseDirFailsTheStart.
        return service.startProcess(new ProcessStartupParams(StandIn.prepareParams(), "/app", config));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.killAll();
            service.stop();
        }
    }

    private static void launch(SwingProcess process) throws Exception {
        // Launching requires a STARTED process; the status is set to LAUNCH_REQUESTED before
        // launchInstance, and it turns LAUNCHED later.
        assertEquals(SwingProcessStatus.STARTED, process.getStatus());
        process.setStatus(SwingProcessStatus.LAUNCH_REQUESTED);
        process.launchInstance("user%3Dann", "{user=ann}", "", null);
        waitFor("launched", () -> process.getStatus() == SwingProcessStatus.LAUNCHED);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startedProcessIsLaunched() throws Exception {
        launch(start(false, StandIn.config()));
    }

    @Test
    public void killedProcessEndsAndIsForgotten() throws Exception {
        SwingProcess process = start(false, StandIn.config());
        // Killing an unknown id must not throw; the real kill then ends the process and removes it
        // from getAll.
        service.kill("no-such-instance", 0);
        service.kill(process.getInstanceId(), -1);
        waitFor("the process to end", () -> !process.isRunning() && service.getAll().isEmpty());
    }

    @Test
    public void secondDestroyDoesNotReportTheCloseAgain() throws Exception {
        AbstractSwingProcess process = (AbstractSwingProcess) start(false, StandIn.config());
        AtomicInteger closes = new AtomicInteger();
        // Counts exit notifications, so the test can tell whether the second destroy reports
        // again.
        process.setProcessExitListener(closes::incrementAndGet);
        process.destroy(0);
        waitFor("the close", () -> closes.get() == 1);
        process.destroy(0);
        // A fixed pause, because a notification that never comes can't be awaited; 300 ms gives a
        // repeated one time to show up.
        Thread.sleep(300);
        assertEquals(1, closes.get());
    }

    @Test
    public void destroyWaitsForTheConfiguredExitWait() throws Exception {
        SwingConfig config = StandIn.config();
        // Passes the exit wait of 300 to the process as a system property in its JVM arguments.
        config.setJvmArgs(Arrays.asList("-Dlordelio.waitForExit=300"));
        SwingProcess process = start(false, config);
        long asked = System.currentTimeMillis();
        process.destroy(-1);
        // destroy(-1) returns before the process has ended, so it is still running right
        // afterwards.
        assertTrue(process.isRunning());
        waitFor("the process to end", () -> !process.isRunning());
        // The end must come within 10 s, a loose bound over the configured 300.
        assertTrue(System.currentTimeMillis() - asked < 10000);
    }

    @Test
    public void badBaseDirFailsTheStart() throws Exception {
        SwingConfig config = StandIn.config();
        // homeDir names a directory that does not exist, so startProcess must throw
        // IllegalArgumentException and leave no process registered.
        config.setHomeDir(new File(tmp.getRoot(), "missing").getPath());
        try {
            start(false, config);
            fail("started without its base dir");
        } catch (IllegalArgumentException expected) {
            assertTrue(service.getAll().isEmpty());
        }
    }

    @Test
    public void resilientProcessWritesItsDescriptorAndTalksOverFiles() throws Exception {
        SwingProcess process = start(true, StandIn.config());
        File descriptor = new File(tmp.getRoot(), process.getInstanceId() + ".descriptor");
        // Waits for the descriptor's content, not just the file, by looking for the app path in
        // its JSON.
        waitFor("the descriptor", () -> descriptor.exists() && read(descriptor).contains("\"path\":\"/app\""));
        launch(process);
        File out = new File(tmp.getRoot(), process.getInstanceId() + ".out");
        // The process's output file must contain the "$$SYSTEM: launched " line.
        assertTrue(read(out).contains("$$SYSTEM: launched "));
        service.kill(process.getInstanceId(), -1);
        // Killing the process removes its descriptor as well as the process itself.
        waitFor("the descriptor to go", () -> !descriptor.exists() && service.getAll().isEmpty());
    }
}
