package org.lordelio.sessionpool.api.service.swingprocess;

import java.util.List;

import org.lordelio.config.model.SwingConfig;
import org.lordelio.server.common.service.swingprocess.ProcessStartupParams;
import org.lordelio.sessionpool.api.base.SessionPoolService;
import org.lordelio.sessionpool.api.service.swingprocess.impl.SwingProcessDescriptor;
import org.lordelio.swingprocess.ProcessPrepareParams;

public interface SwingProcessService extends SessionPoolService {

	/**
	 * This declares a checked Exception, so callers must handle a failed start.
	 */
	SwingProcess startProcess(ProcessStartupParams params) throws Exception;

	/**
	 * Asks the application to end, then destroys it after delayMs (-1: see SwingProcess.destroy).
	 */
	void kill(String id, int delayMs);

	/**
	 * Kills the processes of one owner, the server that asked for them.
	 */
	void killAll(String ownerId);

	void killAll();

	SwingProcess getByInstanceId(String id);

	List<SwingProcess> getAll();
	
	void closeProcess(String instanceId);

	/**
	 * Told of every process status change and exit.
	 */
	void setProcessStatusListener(ProcessStatusListener listener);

	int getInstancesCount();

	/**
	 * Idle instances of one app path, or of all paths when appPath is null.
	 */
	int getIdleInstancesCount(String appPath);

	void killIdleInstances(int count);

	void cleanupIdleInstances();

	/**
	 * Reattaches to the resilient instance that a descriptor file names. A live one is kept as a
	 * started one; when none answers within timeoutMs, its descriptor is deleted.
	 */
	void recoverProcess(SwingProcessDescriptor descriptor, long timeoutMs);

	SwingProcess startupIdleProcess(ProcessPrepareParams prepareParams, String appPath, SwingConfig swingConfig) throws Exception;

}
