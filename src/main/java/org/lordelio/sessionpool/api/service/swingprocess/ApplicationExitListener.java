package org.lordelio.sessionpool.api.service.swingprocess;

/**
 * Listens to application exit
 * 
 */
public interface ApplicationExitListener {

	/**
	 * SwingProcess takes this through setApplicationExitListener, which accepts a single listener.
	 */
	void onExit();

}
