/*
 * Drives the pool through the program's own injector, with RecordingServers as the servers' side.
 * Each test starts the pool, feeds it server frames written as JSON through handleMessage under a
 * connection id, and reads the instance list from the last broadcast update. A frame with serverId
 * registers that connection as a server, and appConfigs defines the apps that may be started.
 * Processes run the StandIn application, so status changes are awaited with waitFor. tearDown
 * stops the startup service after each test.
 */
package org.lordelio.sessionpool.api.service.sessionpool.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lordelio.sessionpool.api.StandIn.waitFor;

import com.google.inject.Injector;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.lordelio.model.cluster.in.SessionPoolFrameMsgIn.Instance;
import org.lordelio.sessionpool.api.RecordingServers;
import org.lordelio.sessionpool.api.StandIn;
import org.lordelio.sessionpool.api.service.sessionpool.InstanceResilience;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.sessionpool.api.service.startup.SessionPoolStartupService;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessStatus;

/**
 * The pool as the program joins it, with the servers' side of the connector recorded: a frame in,
 * the update out.
 */
public class SessionPoolImplTest {
    private final RecordingServers servers = new RecordingServers();
    private SessionPoolStartupService startup;
    private SessionPool pool;

    private void startPool(int maxInstances) throws Exception {
        // Only maxInstances varies between tests: 2 in the trimming test and -1 elsewhere.
        SessionPoolInfo info = new SessionPoolInfo("sp-test", 1, maxInstances, 1, true, true, -1, true);
        Injector injector = servers.injector(info, InstanceResilience.buildDisabled());
        // start() runs before the pool is fetched and used, so frames are handled by a pool whose
        // services are already running.
        startup = injector.getInstance(SessionPoolStartupService.class);
        startup.start();
        pool = injector.getInstance(SessionPool.class);
    }

    @After
    public void tearDown() {
        // startup stays null when a test fails before startPool assigns it.
        if (startup != null) {
            startup.stop();
        }
    }

    private void handle(String connectionId, String json) throws Exception {
        pool.handleMessage(StandIn.frame(json), connectionId);
    }

    private List<Instance> instances() {
        // Reflects only the most recent broadcast, so it shows the state as of the last update the
        // pool sent.
        return servers.last.getInstances();
    }

    private Instance instanceOf(String userId) {
        // Gives null when no listed instance has that user.
        return instances().stream().filter(i -> userId.equals(i.getUserId())).findFirst().orElse(null);
    }

    private List<String> users() {
        return instances().stream().map(Instance::getUserId).collect(Collectors.toList());
    }

    @Test
    public void startedInstanceIsLaunched() throws Exception {
        startPool(-1);
        // Registers c1 as server s1 with /app configured for zero idle instances, so no instance
        // exists until one is requested.
        handle("c1", "{'serverId':'s1','appConfigs':{'/app':CONFIG(0)}}");
        handle("c1", "{'startInstance':{'path':'/app','userId':'ann'}}");
        Instance started = instanceOf("ann");
        // The owner is the server id that c1 registered, not the connection id.
        assertEquals("s1", started.getOwnerId());
        assertEquals(SwingProcessStatus.STARTED, started.getStatus());
        // The launch frame names the instance by its id; the status change comes later, hence
        // waitFor rather than a direct assert.
        handle("c1", "{'instanceId':'" + started.getId() + "','launch':{'properties':{'lang':'en'},'args':['a b']}}");
        waitFor("launched", () -> instanceOf("ann").getStatus() == SwingProcessStatus.LAUNCHED);
    }

    @Test
    public void idleInstancesAreFilledTakenAndTrimmed() throws Exception {
        startPool(2);
        // /app asks for two idle instances and /other for none; the pool fills them in the
        // background, so the test waits for both.
        handle("c1", "{'serverId':'s1','appConfigs':{'/app':CONFIG(2),'/other':CONFIG(0)}}");
        waitFor("two idle instances", () -> instances().stream().filter(i -> i.isIdle() && "/app".equals(i.getPath())).count() == 2);
        // With the limit of 2 reached, these are the only instances, both idle and both for /app.
        List<String> idleIds = instances().stream().map(Instance::getId).collect(Collectors.toList());
        handle("c1", "{'startInstance':{'path':'/app','userId':'ann'}}");
        // ann is given one of the prepared idle instances rather than a new one, and that instance
        // no longer counts as idle.
        assertTrue(idleIds.contains(instanceOf("ann").getId()));
        assertFalse(instanceOf("ann").isIdle());
        // a third instance is over sessionpool.instances.max: the idle one left is killed
        handle("c1", "{'startInstance':{'path':'/other','userId':'bob'}}");
        // bob's /other instance makes three alongside the remaining idle one, so the pool kills
        // that idle instance to get back to 2, leaving only ann's and bob's.
        waitFor("the idle instance trimmed", () -> instances().size() == 2 && users().contains("ann") && users().contains("bob"));
    }

    @Test
    public void killedInstanceIsGone() throws Exception {
        startPool(-1);
        handle("c1", "{'serverId':'s1','appConfigs':{'/app':CONFIG(0)}}");
        handle("c1", "{'startInstance':{'path':'/app','userId':'ann'}}");
        handle("c1", "{'instanceId':'" + instanceOf("ann").getId() + "','kill':-1}");
        // The instance leaves the update only once its process is gone, so the test waits for an
        // empty list.
        waitFor("no instances", () -> instances().isEmpty());
    }

    @Test
    public void killAllKillsTheInstancesOfOneServer() throws Exception {
        startPool(-1);
        handle("c1", "{'serverId':'s1','appConfigs':{'/app':CONFIG(0)}}");
        // c2 registers as server s2 without appConfigs, yet its start of /app below is expected to
        // succeed with the config c1 sent.
        handle("c2", "{'serverId':'s2'}");
        handle("c1", "{'startInstance':{'path':'/app','userId':'ann'}}");
        handle("c2", "{'startInstance':{'path':'/app','userId':'bob'}}");
        // killAll from c1 covers only instances owned by s1, so bob's instance, owned by s2,
        // remains.
        handle("c1", "{'killAll':true}");
        waitFor("only s2's instance", () -> users().size() == 1 && "s2".equals(instanceOf("bob").getOwnerId()));
    }

    @Test
    public void unknownInstanceOrPathIsAnsweredWithTheUpdate() throws Exception {
        startPool(-1);
        // One frame names an unknown instance, the other an unknown path; each must still produce
        // a broadcast and must start nothing.
        for (String frame : new String[] { "{'instanceId':'no-such-instance','launch':{},'kill':0}", "{'startInstance':{'path':'/unknown','userId':'ann'}}" }) {
            // Counting broadcasts rather than checking last, because the update's content, an
            // empty list, is the same before and after.
            int before = servers.updates.get();
            handle("c1", frame);
            assertTrue(servers.updates.get() > before);
            assertTrue(instances().isEmpty());
        }
    }
}
