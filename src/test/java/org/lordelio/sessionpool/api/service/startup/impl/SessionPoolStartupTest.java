/*
 * Tests the pool end to end with its real connector. The pool is pointed through
 * sessionpool.server.urls at a StandInServer on a free local port, and the test waits for the
 * connection to be registered under the server's id, "server1". The server then sends a frame that
 * defines /app and starts ann's instance, and the test polls with empty frames until an update
 * lists that instance.
 */
package org.lordelio.sessionpool.api.service.startup.impl;

import static org.lordelio.sessionpool.api.StandIn.waitFor;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;
import org.lordelio.model.cluster.in.SessionPoolFrameMsgIn;
import org.lordelio.model.cluster.out.SessionPoolFrameMsgOut;
import org.lordelio.sessionpool.api.StandIn;
import org.lordelio.sessionpool.api.service.sessionpool.InstanceResilience;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool2ServerConnector;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.sessionpool.api.service.startup.SessionPoolStartupService;
import org.lordelio.stubs.StandInServer;

public class SessionPoolStartupTest {

    @Test
    public void startedPoolServesAServerOverAWebsocket() throws Exception {
        int port;
        // Binding to port 0 lets the OS pick a free port; the socket is closed at once so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StandInServer server = new StandInServer(port, "server1");
        server.start();
        // Set before the injector is created, and cleared in finally so later tests don't see it.
        System.setProperty("sessionpool.server.urls", "ws://localhost:" + port);
        Injector injector = Guice.createInjector(SessionPoolStartupServiceImpl.module(SessionPoolInfo.load(), InstanceResilience.buildDisabled()));
        SessionPoolStartupService startup = injector.getInstance(SessionPoolStartupService.class);
        try {
            startup.start();
            SessionPool2ServerConnector connector = injector.getInstance(SessionPool2ServerConnector.class);
            // The connector lists a server's id only after that server has registered the
            // connection.
            waitFor("the pool to register", () -> connector.getConnectedServerIds().contains("server1"));

            SessionPoolFrameMsgOut.StartInstance start = new SessionPoolFrameMsgOut.StartInstance();
            start.setPath("/app");
            start.setUserId("ann");
            SessionPoolFrameMsgOut frame = new SessionPoolFrameMsgOut();
            frame.setAppConfigs(Collections.singletonMap("/app", StandIn.config()));
            frame.setStartInstance(start);
            server.sendSync(frame, "pool1");
            waitFor("ann's instance in an update", () -> {
                // An empty frame asks for nothing, but its reply carries the current instance
                // list, so polling with it shows when ann's instance appears.
                SessionPoolFrameMsgIn update = server.sendSync(new SessionPoolFrameMsgOut(), "pool1");
                // The owner must be server1, the id under which the server registered.
                return update.getInstances().stream().anyMatch(i -> "ann".equals(i.getUserId()) && "server1".equals(i.getOwnerId()));
            });
        } finally {
            startup.stop();
            server.stop();
            System.clearProperty("sessionpool.server.urls");
        }
    }
}
