/*
 * Contract for a session pool that handles outgoing frames per connection, recovers instances from
 * descriptor paths, sends server updates, stops, and supplies idle-instance context.
 */
package org.lordelio.sessionpool.api.service.sessionpool;

import java.nio.file.Path;
import java.util.List;

import org.lordelio.model.cluster.out.SessionPoolFrameMsgOut;
import org.lordelio.sessionpool.api.service.swingprocess.IdleInstanceContextProvider;

public interface SessionPool extends IdleInstanceContextProvider {
    void handleMessage(SessionPoolFrameMsgOut message, String connectionId);

    void recoverInstances(List<Path> descriptors);

    void sendServersUpdate();

    void stop();
}
