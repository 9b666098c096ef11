/*
 * Acts as the servers' side of the connector in pool tests. injector builds the program's own pool
 * module with only the connector rebound to this object, so every broadcast the pool makes lands
 * here, while direct sends, disconnects and server-id bookkeeping do nothing. Tests read last for
 * the newest reported state and updates for how many reports were made.
 */
package org.lordelio.sessionpool.api;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.util.Modules;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.lordelio.model.cluster.in.SessionPoolFrameMsgIn;
import org.lordelio.sessionpool.api.service.sessionpool.InstanceResilience;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool2ServerConnector;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.sessionpool.api.service.startup.impl.SessionPoolStartupServiceImpl;

/**
 * The servers' side of the connector: keeps the last update that the pool broadcast.
 */
public class RecordingServers implements SessionPool2ServerConnector {
    /**
     * Counts broadcasts, so a test can tell an update was sent even when its content matches the
     * previous one.
     */
    public final AtomicInteger updates = new AtomicInteger();
    /**
     * volatile so that a test thread polling this field sees a broadcast made on another thread.
     */
    public volatile SessionPoolFrameMsgIn last;

    /**
     * The pool as the program joins it, reporting to these servers.
     */
    public Injector injector(SessionPoolInfo info, InstanceResilience resilience) {
        // Modules.override lets this binding replace the module's own connector binding; a plain
        // second binding for the same type would be rejected by Guice.
        return Guice.createInjector(Modules.override(SessionPoolStartupServiceImpl.module(info, resilience))
                .with(binder -> binder.bind(SessionPool2ServerConnector.class).toInstance(this)));
    }

    @Override
    public void sendBroadcast(SessionPoolFrameMsgIn message) {
        last = message;
        updates.incrementAndGet();
    }

    @Override
    public void send(SessionPoolFrameMsgIn message, String connectionId) {
    }

    @Override
    public void sendByServerId(SessionPoolFrameMsgIn message, String serverId) {
    }

    @Override
    public void disconnect(String connectionId, String serverId) {
    }

    @Override
    public void setConnectionServerId(String connectionId, String serverId) {
    }

    @Override
    public void forceReloadConnectedServers() {
    }

    @Override
    public List<String> getConnectedServerIds() {
        return null;
    }
}
