/*
 * Checks recovery across a pool restart with resilience on. A first pool starts an instance, which
 * writes a descriptor into the resilience dir, and is then stopped. A second pool, built with the
 * same settings over the same dir, reattaches to the still-running instance and can launch and
 * kill it, while a handwritten descriptor for a process that no longer runs is deleted. Each pool
 * reports to its own RecordingServers, so the second pool's updates are seen apart from the
 * first's.
 */
package org.lordelio.sessionpool.api.service.startup.impl;

import static org.lordelio.sessionpool.api.StandIn.frame;
import static org.lordelio.sessionpool.api.StandIn.waitFor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lordelio.sessionpool.api.RecordingServers;
import org.lordelio.sessionpool.api.service.sessionpool.InstanceResilience;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.sessionpool.api.service.startup.SessionPoolStartupService;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessStatus;
import org.lordelio.sessionpool.api.service.swingprocess.impl.SwingProcessDescriptor;

public class InstanceRecoveryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static boolean reports(RecordingServers servers, String id, SwingProcessStatus status) {
        // The null check covers polling that begins before the pool has broadcast anything.
        return servers.last != null && servers.last.getInstances().stream().anyMatch(i -> id.equals(i.getId()) && i.getStatus() == status);
    }

    @Test
    public void restartedPoolRecoversLiveInstancesAndDropsDeadOnes() throws Exception {
        SessionPoolInfo info = new SessionPoolInfo("sp-test", 1, -1, 1, true, true, -1, true);
        String dir = tmp.getRoot().getPath();
        // Both pools share this object and so the same descriptor dir, the temporary folder.
        InstanceResilience resilience = new InstanceResilience(true, 3000, 10000, dir);

        RecordingServers servers = new RecordingServers();
        Injector first = servers.injector(info, resilience);
        first.getInstance(SessionPoolStartupService.class).start();
        // A single frame both defines /app and starts ann's instance; no serverId is sent.
        first.getInstance(SessionPool.class).handleMessage(frame("{'appConfigs':{'/app':CONFIG(0)},'startInstance':{'path':'/app','userId':'ann'}}"), "c1");
        String id = servers.last.getInstances().get(0).getId();
        File descriptor = new File(dir, id + ".descriptor");
        // Waits for a non-empty file rather than mere existence, so the wait also covers a
        // descriptor that has been created but not yet written.
        waitFor("the descriptor", () -> descriptor.length() > 0);
        // The first pool is stopped only after the descriptor is on disk; otherwise the second
        // pool would have nothing to recover.
        first.getInstance(SessionPoolStartupService.class).stop();

        // a descriptor whose process has ended: its files are there, but nothing answers
        for (String file : new String[] { "dead.in", "dead.out" }) {
            // createNewFile leaves empty files, which the dead descriptor below points at as its
            // streams.
            new File(dir, file).createNewFile();
        }
        File dead = new File(dir, "dead.descriptor");
        // Serialized with the same descriptor Builder type, and named so that its file name
        // matches the instance id "dead".
        new ObjectMapper().writeValue(dead, SwingProcessDescriptor.Builder.newBuilder().instanceId("dead").path("/app").descriptorsDir(dir)
                .inputStreamPath(dir + "/dead.in").outputStreamPath(dir + "/dead.out").build());

        RecordingServers reported = new RecordingServers();
        Injector second = reported.injector(info, resilience);
        SessionPoolStartupService startup = second.getInstance(SessionPoolStartupService.class);
        startup.start();
        try {
            SessionPool pool = second.getInstance(SessionPool.class);
            // A recovered instance is reported as STARTED, the state it had before any launch.
            waitFor("the instance recovered", () -> reports(reported, id, SwingProcessStatus.STARTED));
            // The launch goes by id to the second pool, on a connection that never registered as a
            // server.
            pool.handleMessage(frame("{'instanceId':'" + id + "','launch':{}}"), "c1");
            waitFor("launched", () -> reports(reported, id, SwingProcessStatus.LAUNCHED));
            waitFor("the dead descriptor dropped", () -> !dead.exists());
            pool.handleMessage(frame("{'instanceId':'" + id + "','kill':-1}"), "c1");
            // Killing removes both the instance from the update and its descriptor file.
            waitFor("the killed instance gone, with its descriptor", () -> reported.last.getInstances().isEmpty() && !descriptor.exists());
        } finally {
            // Stops the second pool even when a wait times out.
            startup.stop();
        }
    }
}
