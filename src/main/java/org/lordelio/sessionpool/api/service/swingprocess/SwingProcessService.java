package org.lordelio.sessionpool.api.service.swingprocess;

import java.util.List;

import org.lordelio.server.common.service.swingprocess.ProcessStartupParams;
import org.lordelio.sessionpool.api.base.SessionPoolService;

public interface SwingProcessService extends SessionPoolService {

	/**
	 * This declares a checked Exception, so callers must handle a failed start.
	 */
	SwingProcess startProcess(ProcessStartupParams process) throws Exception;

	void kill(String id, int exitCode);

	/**
	 * This overload is keyed by wsId, the same parameter SwingProcess.reconnect takes.
	 */
	void killAll(String wsId);

	void killAll();

	SwingProcess getByInstanceId(String id);

	List<SwingProcess> getAll();
	
	void closeProcess(String instanceId);

}
