/*
 * Server-side contract for talking to a session pool: a fire-and-forget send, a blocking sendSync
 * that can throw TimeoutException, handling of sync replies, and per-connection disconnect.
 */
package org.lordelio.sessionpool.api.service.sessionpool;

import java.util.concurrent.TimeoutException;

import org.lordelio.model.cluster.in.SessionPoolFrameMsgIn;
import org.lordelio.model.cluster.out.SessionPoolFrameMsgOut;

public interface Server2SessionPoolConnector {
    void send(SessionPoolFrameMsgOut message);

    SessionPoolFrameMsgIn sendSync(SessionPoolFrameMsgOut message, String connectionId) throws TimeoutException;

    void handleSyncMessage(SessionPoolFrameMsgIn message, String connectionId);

    void disconnect(String connectionId);
}
