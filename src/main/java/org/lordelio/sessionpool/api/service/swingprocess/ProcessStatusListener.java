package org.lordelio.sessionpool.api.service.swingprocess;

/**
 * Listens to process status change
 * 
 */
public interface ProcessStatusListener {

	/**
	 * The new status is not passed in, so listeners must query the process, for example isRunning.
	 */
	void statusChanged();

}
