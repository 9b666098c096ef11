/*
 * Supplies idle instances with their limits, Swing config per application path, and process
 * preparation parameters, and takes a status-change notification.
 */
package org.lordelio.sessionpool.api.service.swingprocess;

import org.lordelio.config.model.SwingConfig;
import org.lordelio.swingprocess.ProcessPrepareParams;

public interface IdleInstanceContextProvider {
    IdleInstanceConfig getIdleInstanceConfig();

    SwingConfig getSwingConfig(String appPath);

    ProcessPrepareParams getProcessPrepareParams();

    void idleInstancesStatusChanged();
}
