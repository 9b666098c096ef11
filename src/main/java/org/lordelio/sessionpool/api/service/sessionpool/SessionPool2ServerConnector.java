/*
 * Pool-side contract for server links: send a frame on one connection, to all, or by server id,
 * and map connection ids to server ids, which getConnectedServerIds lists.
 */
package org.lordelio.sessionpool.api.service.sessionpool;

import java.util.List;

import org.lordelio.model.cluster.in.SessionPoolFrameMsgIn;

public interface SessionPool2ServerConnector {
    void send(SessionPoolFrameMsgIn message, String connectionId);

    void sendBroadcast(SessionPoolFrameMsgIn message);

    void sendByServerId(SessionPoolFrameMsgIn message, String serverId);

    void disconnect(String connectionId, String serverId);

    void setConnectionServerId(String connectionId, String serverId);

    void forceReloadConnectedServers();

    List<String> getConnectedServerIds();
}
