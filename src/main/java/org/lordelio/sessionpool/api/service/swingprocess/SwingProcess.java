/*
 * Describes a launched Swing application process: starting and ending it, its status and the
 * listeners told of its changes, its link to a server, and the ids, paths, start time and idle
 * flag that the pool keeps for it.
 */
package org.lordelio.sessionpool.api.service.swingprocess;

public interface SwingProcess {

	boolean isRunning(); 

	/**
	 * Ends the process after delayMs; -1 takes the -Dlordelio.waitForExit= option of its command, else 30 s.
	 */
	void destroy(int delayMs);

	void destroyAsync(int delayMs);

	void execute() throws Exception;
	
	boolean isForceKilled();
	
	boolean isResilient();

	void setProcessStatusListener(ProcessStatusListener listener);

	void setProcessExitListener(ProcessExitListener listener);
	
	void setApplicationStatusListener(ApplicationStatusListener listener);
	
	String getInstanceId();

	String getPath();

	String getTransferDir();

	boolean shouldClearTransferDir();

	String getDescriptorsDir();

	boolean isIdle();

	void setIdle(boolean idle);

	void launchInstance(String packedProperties, String propertiesString, String packedArgs, String transferDir) throws Exception;

	void connect(String serverUrl);

	void steal(String serverUrl);

	void disconnect();

	void sendKillSignal();

	/**
	 * Declares IllegalStateException for a status change that it refuses.
	 */
	void setStatus(SwingProcessStatus newStatus) throws IllegalStateException;

	SwingProcessStatus getStatus();

	long getLastStatusChange();

	String getUserId();

	void setUserId(String userId);

	String getOwnerId();

	void setOwnerId(String ownerId);

	long getStartedAt();
	
}
