/*
 * Callbacks for an application's exit, connection changes and user-id updates.
 */
package org.lordelio.sessionpool.api.service.swingprocess;

public interface ApplicationStatusListener {
    void onExit();

    void onDisconnected();

    void onConnected();

    void onUserIdsUpdated();
}
