package org.lordelio.sessionpool.api.service.swingprocess;

import org.lordelio.server.common.model.SwingConfig;

public interface SwingProcess {

	boolean isRunning(); 

	void destroy(int exitCode);

	/**
	 * execute declares a checked Exception, so callers must catch or propagate a failed start.
	 */
	void execute() throws Exception;
	
	/**
	 * This separates a forced end from a normal one, which isRunning alone cannot show.
	 */
	boolean isForceKilled();
	
	void setProcessStatusListener(ProcessStatusListener listener);

	void setProcessExitListener(ProcessExitListener listener);
	
	void setApplicationExitListener(ApplicationExitListener listener);
	
	SwingProcessConfig getConfig();

	SwingConfig getSwingConfig();
	
	String getInstanceId();

	void reconnect(String wsId);
	
}
