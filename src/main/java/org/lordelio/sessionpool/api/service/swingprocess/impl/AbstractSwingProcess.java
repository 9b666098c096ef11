/*
 * Runs one child application process and talks to it over its standard streams. startProcess
 * builds the process from the descriptor's command and base dir; events go out as "$$SYSTEM:"
 * lines on its stdin, and handleSystemMessage parses the same kind of line coming back, forwarding
 * it to the listeners. Subclasses supply the stdin stream, the activity check and the destroy and
 * finalize steps, and this class puts them in order. Status moves NEW → STARTED → LAUNCH_REQUESTED
 * → LAUNCHED through setStatus. destroy can defer itself on processHandlerThread, runs teardown at
 * most once per started process, and then notifies the exit listener on a separate daemon thread.
 */
package org.lordelio.sessionpool.api.service.swingprocess.impl;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lordelio.Constants;
import org.lordelio.sessionpool.api.service.swingprocess.ApplicationStatusListener;
import org.lordelio.sessionpool.api.service.swingprocess.ProcessExitListener;
import org.lordelio.sessionpool.api.service.swingprocess.ProcessStatusListener;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcess;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessStatus;
import org.lordelio.swingprocess.SessionPoolIOEventIn;
import org.lordelio.swingprocess.SessionPoolIOEventOut;
import org.lordelio.util.SessionLogsUtil;

/**
 * 
 * Base class for {@link SwingProcess} implementation. In charge of process lifecycle (creation and destruction)
 */
public abstract class AbstractSwingProcess implements SwingProcess {
	
	/**
	 * Scheduler on which destroy queues its delayed call to destroy(0); it is protected so
	 * subclasses can share the same thread.
	 */
	protected final ScheduledExecutorService processHandlerThread;
	private final ExecutorService stdinWriterExecutor;
	/**
	 * Holds a stdin write that exceeded its 2 second wait. While that write is unfinished, every
	 * later write is refused at once with a TimeoutException. It is read and written only under
	 * stdinWriteLock.
	 */
	private Future<?> lastStdinWriteFuture;
	private final Object stdinWriteLock = new Object();
	
	protected final SwingProcessDescriptor descriptor;

	protected Logger log;
	protected ProcessExitListener closeListener;
	protected ProcessStatusListener statusListener;
	protected ApplicationStatusListener appStatusListener;
	/**
	 * Changed only through setStatus, which rejects transitions outside the allowed order.
	 */
	private SwingProcessStatus status = SwingProcessStatus.NEW;
	private long startedAt;
	private long lastStatusChange = System.currentTimeMillis();
	/**
	 * Set by the first destroy call that reaches teardown, so later calls skip it.
	 */
	private AtomicBoolean destroying = new AtomicBoolean(false);
	/**
	 * Pending scheduled destroy(0). Once it is set, a later destroy call with a positive delay
	 * does not schedule again; it falls through to immediate teardown.
	 */
	private ScheduledFuture<?> delayedTermination;
	private String userId;
	private String ownerId;

	public AbstractSwingProcess(SwingProcessDescriptor descriptor, Logger log, ScheduledExecutorService processHandlerThread, ExecutorService stdinWriterExecutor) {
		this.processHandlerThread = processHandlerThread;
		this.stdinWriterExecutor = stdinWriterExecutor;
		
		this.descriptor = descriptor;
		this.log = log;
		
		this.startedAt = System.currentTimeMillis();
	}
	
	/**
	 * The logger name joins the class name and the app path made safe for file names, giving each
	 * application path its own logger.
	 */
	protected static Logger initLogger(String appPath, String className) {
		return LogManager.getLogger(className + "_" + SessionLogsUtil.normalizeForFileName(appPath));
	}
	
	/**
	 * Returns false for a null or empty value, and the caller then leaves the working directory
	 * unset. Returns true for an existing readable directory. Otherwise it throws
	 * IllegalArgumentException naming the first failed check, in the order: existence, directory,
	 * readability.
	 */
	protected static boolean verifyBaseDir(String baseDir) {
		if(baseDir != null && !baseDir.isEmpty()) {
			File file = new File(baseDir);
			if(!file.exists() || !file.isDirectory() || !file.canRead()) {
				String error = "";
				if(!file.exists()) {
					error = "Path does not exist.";
				} else if(!file.isDirectory()) {
					error = "Path is not a directory";
				} else if(!file.canRead()) {
					error = "Directory is not accessible";
				}
				throw new IllegalArgumentException("Failed to start application process with base dir:'" + baseDir + "'. " + error);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * May return null; sendSessionPoolEvent then handles the event as it would for an inactive
	 * process, logging it and dropping it.
	 */
	protected abstract OutputStream getAppSystemInput();
	
	/**
	 * Called from destroy at most once per started process. finalizeProcess runs after it even
	 * when it throws.
	 */
	protected abstract void destroyInternal();
	
	protected abstract void finalizeProcess();
	
	protected abstract boolean isActive();

	@Override
	public void launchInstance(String packedProperties, String propertiesString, String packedArgs, String transferDir) throws Exception {
		// The transfer dir is stored before the launch event is sent, so getTransferDir already
		// reflects it.
		descriptor.setTransferDir(transferDir);
		log.info("Launching application instance [" + getInstanceId() + "] with properties: " + propertiesString);
		// The launch payload is the packed properties and the packed args separated by one space;
		// null args still leave the trailing space.
		sendSessionPoolEvent(SessionPoolIOEventIn.launch, packedProperties + " " + (packedArgs == null ? "" : packedArgs));
	}

	@Override
	public void connect(String serverUrl) {
		sendSessionPoolEvent(SessionPoolIOEventIn.connect, serverUrl);
	}

	@Override
	public void steal(String serverUrl) {
		sendSessionPoolEvent(SessionPoolIOEventIn.steal, serverUrl);
	}

	@Override
	public void disconnect() {
		sendSessionPoolEvent(SessionPoolIOEventIn.disconnect);
	}

	@Override
	public void sendKillSignal() {
		sendSessionPoolEvent(SessionPoolIOEventIn.kill);
	}

	@Override
	public String getPath() {
		return descriptor.getPath();
	}

	@Override
	public String getTransferDir() {
		return descriptor.getTransferDir();
	}

	@Override
	public String getInstanceId() {
		return descriptor.getInstanceId();
	}

	@Override
	public boolean shouldClearTransferDir() {
		return descriptor.isShouldClearTransferDir();
	}

	@Override
	public String getDescriptorsDir() {
		return descriptor.getDescriptorsDir();
	}

	@Override
	public boolean isIdle() {
		return descriptor.isIdle();
	}

	@Override
	public void setIdle(boolean idle) {
		descriptor.setIdle(idle);
	}

	@Override
	public void setProcessExitListener(ProcessExitListener closeListener) {
		this.closeListener = closeListener;
	}

	@Override
	public void setProcessStatusListener(ProcessStatusListener listener) {
		this.statusListener = listener;
	}

	@Override
	public void setApplicationStatusListener(ApplicationStatusListener listener) {
		this.appStatusListener = listener;
	}
	
	/**
	 * Only computes and logs the session log file path. The PID from getProcessId goes into the
	 * file name and may be null.
	 */
	protected void initLogging(Process process) {
		if (isSessionLoggingEnabled()) {
			SessionLogsUtil.SessionLogAppenderParams params = getSessionLogAppenderParams();
			String logFileName = SessionLogsUtil.getSessionLogFileName(params.sessionLogDir, getInstanceId(), getPath(), getProcessId(process));
			String logPath = new File(logFileName).getAbsolutePath();
			log.info("Logging into: " + logPath);
		}
	}
	
	/**
	 * Steps run in this order: the base dir is validated first, so an invalid dir throws before
	 * initMessageLog runs or any process is spawned.
	 */
	protected Process startProcess(Runnable initMessageLog) throws Exception {
		ProcessBuilder processBuilder = new ProcessBuilder(descriptor.getCommand());
		
		if (AbstractSwingProcess.verifyBaseDir(descriptor.getBaseDir())) {
			processBuilder.directory(new File(descriptor.getBaseDir()));
		}
		
		// initiate log to cached messages (if configured)
		initMessageLog.run();
		log.debug("Start process for instance [" + getInstanceId() + "].");
		
		// Resetting the flag lets destroy tear down this newly started process even if an earlier
		// one was already destroyed.
		destroying.set(false);
		return processBuilder.start();
	}

	@Override
	public void destroy(int delayMs) {
		log.debug("Destroy process for instance [" + getInstanceId() + "], delay [" + delayMs + "].");
		
		// -1, no delay passed as parameter, try options
		if (delayMs == -1) {
			// A descriptor read back from its file has no command.
			Optional<String> waitForExit = Arrays.asList(descriptor.getCommand() == null ? new String[0] : descriptor.getCommand()).stream()
				.filter(s->s.startsWith("-Dlordelio.waitForExit="))
				.findFirst();
			if (waitForExit.isPresent()) {
				try {
					// The offset skips the "-D" prefix (2 chars) and the "=" (1 char). For
					// example, "-Dlordelio.waitForExit=5000" gives 20 + 3 = 23, so substring(23)
					// is "5000".
					delayMs = Integer.parseInt(waitForExit.get().substring("lordelio.waitForExit".length() + 3));
				} catch (NumberFormatException e) {
					// A non-numeric value such as "-Dlordelio.waitForExit=abc" falls back to the
					// 30 second default.
					delayMs = 30000;
				}
			} else {
				delayMs = 30000;
			}
		}
		
		if(delayMs > 0 && delayedTermination == null) { // delay process termination
			log.info("Waiting " + delayMs + "ms for app process " + getInstanceId() + " to end.");
			// The scheduled task calls destroy(0), which takes the immediate teardown branch.
			delayedTermination = processHandlerThread.schedule(new Runnable() {
				@Override
				public void run() {
					destroy(0);
				}
			}, delayMs, TimeUnit.MILLISECONDS);
		} else {
			// The flag lets only the first destroy call run destroyInternal and the close listener.
			// It is reset only when a new process starts.
			if(destroying.compareAndSet(false, true)) { // continue only if this is first time destroy was called
				try {
					if (delayedTermination != null) { // cancel delayed termination if it exists (may be null)
						// cancel(false) does not interrupt a run already in progress. When this
						// code is itself running inside the scheduled task, the cancel has no
						// effect on it.
						delayedTermination.cancel(false);	
					}
					// subclasses implement this method to properly destroy the process (AutoCloseable, kill, exit, sigkill ...)
					destroyInternal();
				} finally {
					// destroy has finished, now finalize the processing (flush and close streams if any need to still be open, ...)
					log.info("[" + getInstanceId() + "] app process destroying finished. ");
					
					finalizeProcess();
					
					// notify the close listener about the exit
					if (closeListener != null) {
						try {
							
							// onClose runs on its own daemon thread, so a slow or failing listener
							// neither blocks destroy nor the scheduler thread, and does not keep
							// the JVM alive.
							Thread t = new Thread(() -> {
								try {
									log.debug("Calling close listener for instance [" + getInstanceId() + "].");
									closeListener.onClose();
								} catch (Throwable e1) {
									log.error("Failed to close process", e1);
								}
							}, "Process close listener thread [" + getInstanceId() + "]");
							t.setDaemon(true);
							t.start();
						} catch (Exception e) {
							log.error("Failed to call onClose", e);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void destroyAsync(int delayMs) {
		// A non-daemon thread; any throwable from destroy is logged here instead of escaping the
		// thread.
		new Thread(()->{
			try {
				destroy(delayMs);
			} catch (Throwable t) {
				log.error("Uncaught exception while destroying process for instance [" + getInstanceId() + "]!", t);
			}

		}, "Thread to destroy idle process for instance [" + getInstanceId() + "]"
		).start();
	}
	
	/**
	 * Check and handle system messages. Return true if msg is a system message.
	 */
	protected boolean handleSystemMessage(String appMsg) {
		
		// Expected form is "$$SYSTEM: <event> <millis>". Splitting with limit 3 gives
		// ["$$SYSTEM:", event, millis]; for example, "$$SYSTEM: alive 12345" yields event "alive"
		// and timestamp 12345. Any text after the timestamp makes parseLong throw
		// NumberFormatException to the caller.
		if(!appMsg.startsWith("$$SYSTEM:")) {
			return false;
		}
		
		String[] sysMsgSplit = appMsg.split(" ", 3);
		if(sysMsgSplit.length < 3) {
			return false;
		}
		
		Long timestamp = Long.parseLong(sysMsgSplit[2].trim());
		// A message older than the threshold is still consumed (returns true) but not acted on, so
		// stale exit or status notices are dropped.
		if (System.currentTimeMillis() - timestamp > Constants.APP_SYSTEM_MSG_THRESHOLD) {
			log.debug("System message [" + appMsg + "] received with latency > " + Constants.APP_SYSTEM_MSG_THRESHOLD);
			return true;
		}
		
		String systemMsg = sysMsgSplit[1].trim();
		if (SessionPoolIOEventOut.exiting.name().equals(systemMsg)) {
			try {
				if(appStatusListener != null) {
					appStatusListener.onExit();
				}
			} catch (Exception e) {
				log.error("Failed to process exiting system message!", e);
			}
			return true;
		}
		
		if (SessionPoolIOEventOut.disconnected.name().equals(systemMsg)) {
			try {
				if(appStatusListener != null) {
					appStatusListener.onDisconnected();
				}
			} catch (Exception e) {
				log.error("Failed to process disconnected system message!", e);
			}
			return true;
		}
		
		if (SessionPoolIOEventOut.connected.name().equals(systemMsg)) {
			try {
				if(appStatusListener != null) {
					appStatusListener.onConnected();
				}
			} catch (Exception e) {
				log.error("Failed to process connected system message!", e);
			}
			return true;
		}
		
		if (SessionPoolIOEventOut.launched.name().equals(systemMsg)) {
			// Throws IllegalStateException unless the current status is LAUNCH_REQUESTED. Unlike
			// the listener calls in the branches above, this is not caught, so it reaches the
			// caller.
			setStatus(SwingProcessStatus.LAUNCHED);
			if (statusListener != null) {
				statusListener.statusChanged();
			}
			return true;
		}
		
		// Keep-alive messages are consumed with no action.
		if (SessionPoolIOEventOut.alive.name().equals(systemMsg)) {
			return true;
		}
		// not supported system message
		return false;
	}
	
	protected void sendSessionPoolEvent(SessionPoolIOEventIn event) {
		sendSessionPoolEvent(event, null);
	}

	/**
	 * Write failures are logged, not thrown, so connect, disconnect, steal, kill and launch never
	 * see an error.
	 */
	protected void sendSessionPoolEvent(SessionPoolIOEventIn event, String data) {
		OutputStream stdin = getAppSystemInput();
		if (!isActive() || stdin == null) {
			log.error("Cannot send event [" + event + "] to app, process or input stream is null!");
			return;
		}
		try {
			writeSessionPoolEvent(event, data, stdin);
		} catch (Exception e) {
			log.error("Failed to send event [" + event.name() + "] to application process " + getInstanceId(), e);
		}
	}
	
	/**
	 * Writes one UTF-8 line "$$SYSTEM: <event> <millis>[ <data>]\r\n", the same shape
	 * handleSystemMessage parses. For example, disconnect with no data writes "$$SYSTEM:
	 * disconnect 12345\r\n".
	 */
	protected void writeSessionPoolEvent(SessionPoolIOEventIn event, String data, OutputStream out) throws IOException {
		// need to be synchronized, to guarantee processing in correct order
		synchronized (stdinWriteLock) {
			// writings to output stream are not guaranteed to be sent in correct time and it //
			// might block forever (for example when closing browser tab),	//
			// so it is written in separated thread with timeout checking    	//
			try {
				// A write that timed out earlier and is still running blocks all later events
				// until it finishes. The check and the assignment both happen under the lock.
				if (lastStdinWriteFuture != null && !lastStdinWriteFuture.isDone()) {
					//Previous event not sent yet. Errors expected, still try to send other events
					throw new TimeoutException("Previous event not sent yet. Cancelling sending of " + event.name() + " event.");
				}
				Future<?> future = stdinWriterExecutor.submit(() -> {
					try {
						String command = "$$SYSTEM: " + event.name() + " " + System.currentTimeMillis() + (data != null ? " " + data : "");
						out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
						out.flush();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				
				try {
					// give up to 2 seconds to send command
					future.get(2000, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					// Only timed-out writes are remembered. A write that failed with an exception
					// is already done, so the next event proceeds.
					lastStdinWriteFuture = future;
					throw e;
				}
			
			} catch (InterruptedException e) {
				// Restores the interrupt flag before converting the interruption into an
				// IOException.
				Thread.currentThread().interrupt();
				throw new IOException("Failed to write to application's input stream. The application " + getInstanceId() + " may not be responding.", e);
				
			} catch (Exception e) {
				// Every other failure becomes an IOException: the timeout, a rejected submission,
				// or a write error wrapped in ExecutionException.
				throw new IOException("Failed to write to application's input stream. The application " + getInstanceId() + " may not be responding.", e);
			}
		}
	}
	
	protected boolean isSessionLoggingEnabled() {
		return getSessionLogAppenderParams() != null;
	}
	
	protected SessionLogsUtil.SessionLogAppenderParams getSessionLogAppenderParams() {
		return descriptor.getSessionLogAppenderParams();
	}
	
	/**
	 * Gets process PID using java 9 API. 
	 */
	protected String getProcessId(Process process) {
		try {
			// Looks up Process.pid reflectively. If the lookup or the call throws, the exception
			// is logged at debug level and null is returned.
			Method pidMethod = Process.class.getDeclaredMethod("pid");
			if (pidMethod == null) {
				return null;
			}
			Object result = pidMethod.invoke(process);
			if (result == null) {
				return null;
			}
			return result.toString();
		} catch (Exception e) {
			log.debug("Could not get PID for process!", e);
		}
		return null;
	}
	
	protected void closeStreamQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				log.debug("Failed to close stream!", e);
			}
		}
	}

	@Override
	public synchronized void setStatus(SwingProcessStatus newStatus) throws IllegalStateException {
		switch (newStatus) {
		case NEW:
			throw new IllegalStateException("Cannot change process status from [" + status + "] to [" + newStatus + "]!");
		case STARTED:
			if (status != SwingProcessStatus.NEW) {
				throw new IllegalStateException("Cannot change process status from [" + status + "] to [" + newStatus + "]!");
			}
			break;
		case LAUNCH_REQUESTED:
			if (status != SwingProcessStatus.STARTED) {
				throw new IllegalStateException("Cannot change process status from [" + status + "] to [" + newStatus + "]!");
			}
			break;
		case LAUNCHED:
			if (status != SwingProcessStatus.LAUNCH_REQUESTED) {
				throw new IllegalStateException("Cannot change process status from [" + status + "] to [" + newStatus + "]!");
			}
			break;
		default:
			break;
		}
		
		log.debug("Swing process status change from [" + status + "] to [" + newStatus + "].");
		status = newStatus;
		this.lastStatusChange = System.currentTimeMillis();
	}

	@Override
	public synchronized SwingProcessStatus getStatus() {
		return this.status;
	}

	@Override
	public synchronized long getLastStatusChange() {
		return lastStatusChange;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getOwnerId() {
		return this.ownerId;
	}
	
	@Override
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	
	@Override
	public long getStartedAt() {
		// Construction time of this object, taken in the constructor rather than when the process
		// starts.
		return this.startedAt;
	}
}
