package org.lordelio.sessionpool.api.service.startup;

import org.lordelio.sessionpool.api.base.SessionPoolService;

/**
 * Interface for session pool startup
 * 
 */
public interface SessionPoolStartupService  extends SessionPoolService{
	
}
