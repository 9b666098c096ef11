/*
 * Declares a lifecycle contract: start may throw WsInitException, stop declares no checked
 * exception.
 */
package org.lordelio.sessionpool.api.base;

import org.lordelio.server.model.exception.WsInitException;

public interface SessionPoolService {

    void start() throws WsInitException;

    void stop();

}
