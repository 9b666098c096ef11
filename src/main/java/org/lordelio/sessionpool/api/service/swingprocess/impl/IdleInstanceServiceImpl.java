/*
 * Keeps a pool of pre-started idle application processes matched to the configuration from a
 * registered context provider. start schedules two fixed-delay tasks on one scheduler thread. The
 * first either kills surplus idle instances once the total count exceeds maxInstances, or starts
 * at most one idle instance for the next app path whose idle count is below its required count.
 * The second asks the process service to clean up dead idle instances. App paths rotate through a
 * queue so successive runs serve paths in turn, and neither task does anything until a context
 * provider is registered.
 */
package org.lordelio.sessionpool.api.service.swingprocess.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lordelio.Constants;
import org.lordelio.server.model.exception.WsInitException;
import org.lordelio.sessionpool.api.service.swingprocess.IdleInstanceConfig;
import org.lordelio.sessionpool.api.service.swingprocess.IdleInstanceContextProvider;
import org.lordelio.sessionpool.api.service.swingprocess.IdleInstanceService;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessService;
import org.lordelio.util.NamedThreadFactory;

@Singleton
public class IdleInstanceServiceImpl implements IdleInstanceService {

	private static final Logger log = LoggerFactory.getLogger(IdleInstanceServiceImpl.class);

	/**
	 * Both intervals are in milliseconds and can be overridden through system properties.
	 */
	private static final long IDLE_CHECK_INTERVAL = Long.getLong("lordelio.idle.check.interval", Constants.IDLE_INSTANCES_CHECK_INTERVAL_MILLIS_DEFAULT);
	private static final long IDLE_STATUS_CHECK_INTERVAL = Long.getLong("lordelio.idle.status.check.interval", Constants.IDLE_INSTANCES_STATUS_CHECK_INTERVAL_MILLIS_DEFAULT);

	private final SwingProcessService processService;
	/**
	 * Single-threaded, so the two tasks never overlap. The path queue and registered set are used
	 * only by the creation task on this thread.
	 */
	private ScheduledExecutorService idleExecutor;
	private ScheduledFuture<?> idleCreation;
	
	private IdleInstanceContextProvider idleInstanceContextProvider;
	// queue of running app paths
	private Queue<String> appPathsQueue = new ConcurrentLinkedQueue<String>();
	// set of registered app paths
	private Set<String> registeredPaths = new HashSet<>();

	@Inject
	public IdleInstanceServiceImpl(SwingProcessService processService) {
		this.processService = processService;
	}

	@Override
	public void start() throws WsInitException {
		// load idle instances queue
		idleExecutor = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.getInstance("Lordelio Idle Instance Scheduler", true));
		
		idleCreation = idleExecutor.scheduleWithFixedDelay(() -> {
			try {
				if (idleInstanceContextProvider == null) {
					return;
				}
				
				IdleInstanceConfig idleConfig = idleInstanceContextProvider.getIdleInstanceConfig();
				if (idleConfig == null) {
					log.debug("No idle instances configured.");
					return;
				}

				int instanceCount = processService.getInstancesCount();
				int idleCount = processService.getIdleInstancesCount(null);
				int maxInstances = idleConfig.getMaxInstances();
				
				// A maxInstances of zero or less means no total cap.
				if (maxInstances > 0 && instanceCount >= maxInstances) {
					log.debug("Not creating any more idle instances, maxInstances [" + maxInstances + "] reached.");
					
					// check for idle instances to be killed
					if (instanceCount > maxInstances && idleCount > 0) {
						// Example: maxInstances 10, 12 running and 1 idle gives idleToKill = 2,
						// capped to 1. Busy instances are never counted for killing.
						int idleToKill = instanceCount - maxInstances;
						if (idleToKill > idleCount) {
							idleToKill = idleCount;
						}
						log.debug("Too many idle instances. Running [" + instanceCount + "] > maxInstances [" + maxInstances + "]. Killing [" + idleToKill + "] idle instances.");
						processService.killIdleInstances(idleToKill);
						idleInstanceContextProvider.idleInstancesStatusChanged();
					}
					return;
				}
				
				int maxIdleInstances = idleConfig.getMaxIdleInstances();
				// A maxIdleInstances of zero or less means no cap on idle instances.
				if (maxIdleInstances > 0 && idleCount >= maxIdleInstances) {
					log.debug("Not creating any more idle instances, maxIdleInstances [" + maxIdleInstances + "] reached.");
					return;
				}

				Map<String, Integer> requiredInstances = idleConfig.getRequiredInstances();
				if (requiredInstances == null || requiredInstances.isEmpty()) {
					// Emptying the registered set and the queue makes every configured path get
					// enqueued once again when a configuration reappears.
					registeredPaths = Collections.emptySet();
					appPathsQueue.clear();
					log.debug("No idle instances configured.");
					return;
				}
				
				// check and load required idle instance for the next app path (if no idle instance required for next path, will return null)
				String appPath = handleNextQueuedInstancePath(requiredInstances);
				if (appPath == null) {
					return;
				}

				log.debug("Create next idle instance for path [" + appPath + "].");
				// At most one instance starts per run, so reaching a required count of 3 takes at
				// least three intervals.
				startupIdleProcess(appPath);

			} catch(Throwable t) {
				log.error("Error while processing idle instances!", t);
			}
		}, 0, IDLE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
		
		// clean up dead idle instances
		idleExecutor.scheduleWithFixedDelay(()->{
			try {
				if (idleInstanceContextProvider == null) {
					return;
				}
				
				// Once a provider is registered, this runs every interval even when no idle
				// configuration exists.
				processService.cleanupIdleInstances();
				
				idleInstanceContextProvider.idleInstancesStatusChanged();
			} catch(Throwable t) {
				log.error("Error while checking idle instances status!", t);
			}
			
		}, 0, IDLE_STATUS_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Failures are logged so the scheduled task keeps running on later intervals.
	 */
	private void startupIdleProcess(String appPath) {
		try {
			processService.startupIdleProcess(idleInstanceContextProvider.getProcessPrepareParams(), appPath, idleInstanceContextProvider.getSwingConfig(appPath));
			idleInstanceContextProvider.idleInstancesStatusChanged();
		} catch (Exception e) {
			log.error("Failed to create idle instance for path [" + appPath + "]", e);
		}
	}
	
	/**
	 * Paths new to the configuration are appended to the queue tail, and registeredPaths becomes
	 * the map's live key set. A path dropped from the configuration stays queued until it is next
	 * polled, then it is not re-added. Example: registered {A, B} and config {B, C} enqueues C,
	 * and A leaves the queue on its next poll.
	 */
	private void loadRequiredInstances(Map<String, Integer> requiredInstances) {
		// enqueue all paths not already registered
        Set<String> newPaths = new HashSet<>(requiredInstances.keySet());
        newPaths.removeAll(registeredPaths);
        newPaths.forEach(appPathsQueue::offer);
        
        registeredPaths = requiredInstances.keySet();
	}
	
	/**
	 * Makes one rotation through the queue. Each polled path is moved to the tail before it is
	 * checked, so the returned path ends up last and the next run starts with the path after it.
	 */
	private String handleNextQueuedInstancePath(Map<String, Integer> requiredInstances) {
		loadRequiredInstances(requiredInstances);

		// return null if no path to check
		if (registeredPaths == null || registeredPaths.isEmpty()) {
			return null;
		}
		
		// get first app path
		String firstPath = null;
		String appPath = appPathsQueue.poll();
		if (appPath == null) {
			return null;
		}
		appPathsQueue.offer(appPath);

		// need to go through whole queue up to the initial appPath
		while (appPath != firstPath) {
			if (firstPath == null) {
				firstPath = appPath;
			}
			
			Integer requiredCount = requiredInstances.get(appPath);
			int actualIdleCount = processService.getIdleInstancesCount(appPath);
			if (registeredPaths.contains(appPath) && requiredCount != null && actualIdleCount < requiredCount) {
				log.debug("A new idle instance is required for path [" + appPath + "], current status: " + actualIdleCount + "/" + requiredCount);
				
				return appPath;
			}
			appPath = appPathsQueue.poll();
			if (registeredPaths.contains(appPath)) {
				appPathsQueue.offer(appPath);
			}
		}

		// no idle instance to be created
		return null;
	}
	
	@Override
	public void stop() {
		// shutdownNow stops both tasks and interrupts a running one; dispose cancels only the
		// creation task and leaves cleanup running.
		idleExecutor.shutdownNow();
	}

	@Override
	public void dispose() {
		idleCreation.cancel(false);
	}

	@Override
	public void registerIdleInstanceContextProvider(IdleInstanceContextProvider idleInstanceContextProvider) {
		this.idleInstanceContextProvider = idleInstanceContextProvider;
	}
}
