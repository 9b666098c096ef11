/*
 * A session-pool service that accepts an idle-instance context provider and can be disposed.
 */
package org.lordelio.sessionpool.api.service.swingprocess;

import org.lordelio.sessionpool.api.base.SessionPoolService;

public interface IdleInstanceService extends SessionPoolService {
    void registerIdleInstanceContextProvider(IdleInstanceContextProvider provider);

    void dispose();
}
