/*
 * Checks how SwingProcessImpl keeps its status: which changes setStatus accepts from a fresh
 * process, and how handleSystemMessage reads "$$SYSTEM: <event> <epoch ms>" lines and moves the
 * status on a launched event. Each test gets a new process built on one single-thread scheduled
 * executor, passed in both executor slots, which tearDown stops with shutdownNow. The tests change
 * status only through setStatus and handleSystemMessage and read it back with getStatus. A refused
 * change is expected to throw IllegalStateException, and for the launched case the status must
 * stay as it was.
 */
package org.lordelio.sessionpool.api.service.swingprocess.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessStatus;

public class SwingProcessStatusTest {
    private ScheduledExecutorService executor;
    private SwingProcessImpl process;

    @Before
    public void setUp() throws Exception {
        executor = Executors.newSingleThreadScheduledExecutor();
        SwingProcessDescriptor descriptor = SwingProcessDescriptor.Builder.newBuilder().instanceId("i1").path("/app").build();
        process = new SwingProcessImpl(descriptor, executor, executor);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    /**
     * Builds a system line in the shape these tests expect, for example sys("launched", 1000)
     * gives "$$SYSTEM: launched 1000".
     */
    private static String sys(String event, long at) {
        return "$$SYSTEM: " + event + " " + at;
    }

    @Test
    public void launchedMessageFollowsTheStatusChain() {
        // STARTED can be set directly on a new process, as the last test also shows, but a
        // launched message is only accepted after LAUNCH_REQUESTED.
        process.setStatus(SwingProcessStatus.STARTED);
        try {
            process.handleSystemMessage(sys("launched", System.currentTimeMillis()));
            fail("launched before LAUNCH_REQUESTED");
        } catch (IllegalStateException expected) {
            assertEquals(SwingProcessStatus.STARTED, process.getStatus());
        }
        process.setStatus(SwingProcessStatus.LAUNCH_REQUESTED);
        // A stale message is still a system message, but is not acted on.
        assertTrue(process.handleSystemMessage(sys("launched", System.currentTimeMillis() - 60000)));
        assertEquals(SwingProcessStatus.LAUNCH_REQUESTED, process.getStatus());
        assertTrue(process.handleSystemMessage(sys("launched", System.currentTimeMillis())));
        assertEquals(SwingProcessStatus.LAUNCHED, process.getStatus());
    }

    @Test
    public void plainLinesAndUnknownEventsAreNoSystemMessages() {
        assertFalse(process.handleSystemMessage("hello from the app"));
        // A known event with no epoch ms part is not taken as a system message.
        assertFalse(process.handleSystemMessage("$$SYSTEM: alive"));
        // An unknown event is refused even with a current timestamp, while a known event of the
        // same shape on the next line is accepted.
        assertFalse(process.handleSystemMessage(sys("dancing", System.currentTimeMillis())));
        assertTrue(process.handleSystemMessage(sys("alive", System.currentTimeMillis())));
    }

    @Test
    public void illegalStatusChangesAreRefused() {
        // These three targets are refused for a new process, including NEW itself, so setting the
        // current status again is not treated as a no-op.
        SwingProcessStatus[] refused = { SwingProcessStatus.NEW, SwingProcessStatus.LAUNCH_REQUESTED, SwingProcessStatus.LAUNCHED };
        for (SwingProcessStatus s : refused) {
            try {
                process.setStatus(s);
                fail("NEW -> " + s);
            } catch (IllegalStateException expected) {
            }
        }
        process.setStatus(SwingProcessStatus.STARTED);
        // KILL_REQUESTED is accepted directly after STARTED, with no launch steps in between.
        process.setStatus(SwingProcessStatus.KILL_REQUESTED);
        assertEquals(SwingProcessStatus.KILL_REQUESTED, process.getStatus());
    }
}
