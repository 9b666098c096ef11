/*
 * Bundles what one process start needs, namely the settings with the java executable, the app path
 * and its config, so that SwingProcessServiceImpl.startProcess can hand them to its single start
 * routine.
 */
package org.lordelio.server.common.service.swingprocess;

import org.lordelio.config.model.SwingConfig;
import org.lordelio.swingprocess.ProcessPrepareParams;

/**
 * One start of an application process.
 */
public class ProcessStartupParams {
    private final ProcessPrepareParams prepareParams;
    /**
     * The key under which the config arrived; it reaches the started JVM as -Dlordelio.appPath.
     */
    private final String appPath;
    private final SwingConfig swingConfig;

    public ProcessStartupParams(ProcessPrepareParams prepareParams, String appPath, SwingConfig swingConfig) {
        this.prepareParams = prepareParams;
        this.appPath = appPath;
        this.swingConfig = swingConfig;
    }

    public ProcessPrepareParams getPrepareParams() {
        return prepareParams;
    }

    public String getAppPath() {
        return appPath;
    }

    public SwingConfig getSwingConfig() {
        return swingConfig;
    }
}
