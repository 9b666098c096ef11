package org.lordelio.sessionpool.api.service.swingprocess;

/**
 * Listens to process end
 * 
 */
public interface ProcessExitListener {

	/**
	 * This takes no arguments, so a listener that needs the process must hold it itself.
	 */
	void onClose(); 

}
