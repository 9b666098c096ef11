/*
 * Starts an application as a child process and talks to it over its standard pipes. Every 100 ms,
 * stdout and stderr are drained, and each complete line is either handled as a system message or
 * logged. Every second, a ping event is written to stdin. execute refuses to run while an earlier
 * process is alive and clears the kill state left by a previous run. The reader destroys the
 * instance once the process has exited or reading fails. When destroyInternal has to kill, it
 * notifies the listener at once and again from a daemon Timer when the exit is seen.
 */
package org.lordelio.sessionpool.api.service.swingprocess.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.lordelio.swingprocess.SessionPoolIOEventIn;

public class SwingProcessImpl extends AbstractSwingProcess {
    /**
     * Number of failed exit checks, made about 1 s apart, before the kill timer gives up.
     */
    private static final long EXIT_STATUS_RETRY_MAX = 5L;
    private Process process;
    private ScheduledFuture<?> logsProcessor;
    private ScheduledFuture<?> heartbeat;
    private InputStream appOut;//from app
    private InputStream appErr;//from app
    private OutputStream appIn;//to app

    /**
     * Separate partial-line buffers keep stdout and stderr fragments from joining; one byte buffer
     * serves both because it is only used inside a single call.
     */
    private StringBuilder bufferOut = new StringBuilder();
    private StringBuilder bufferErr = new StringBuilder();
    private byte[] buffer = new byte[4096];
    private boolean forceKilled = false;
    private Timer exitStatusTimer;
    private int exitStatusRetryCounter = 0;

    public SwingProcessImpl(SwingProcessDescriptor descriptor, ScheduledExecutorService processHandlerThread, ExecutorService stdinWriterExecutor) throws Exception {
        super(descriptor, AbstractSwingProcess.initLogger(descriptor.getPath(), SwingProcessImpl.class.getCanonicalName()), processHandlerThread, stdinWriterExecutor);
    }

    @Override
    public void execute() throws Exception {
        log.debug("Execute swing process [" + getInstanceId() + "].");
        // Prevents a second process from replacing a live one.
        if (isRunning()) {
            throw new IllegalStateException("Process is already running!");
        }
        // The kill state of an earlier process does not carry over to the new one.
        forceKilled = false;
        // A timer left by an earlier kill is stopped so it cannot report on the new process.
        if (exitStatusTimer != null) {
            exitStatusTimer.cancel();
            exitStatusTimer = null;
        }
        exitStatusRetryCounter = 0;
        String initMsg = "Starting application process [" + getInstanceId() + "] " + (isIdle() ? "[IDLE]" : "") + " from [" + descriptor.getBaseDir() + "] : " + descriptor.getProtectedCommand();
        process = startProcess(() -> log.info(initMsg));
        log.debug("Process started for instance [" + getInstanceId() + "].");
        initLogging(process);

        initialize();
    }

    /**
     * Must follow startProcess, because it reads the pipes from process; the listener is notified
     * before the readers start.
     */
    private void initialize() {
        // signalizing status change BEFORE initiating the stream attachment
        if (statusListener != null) {
            statusListener.statusChanged();
        }
        try {
            appIn = process.getOutputStream();
            appOut = process.getInputStream();
            appErr = process.getErrorStream();
        } catch (Exception e) {
            log.error("Failed to initialize process streams for application process " + getInstanceId(), e);
            throw e;
        }

        // Fixed delay means the next run starts 100 ms after a run ends, even when draining used
        // the full budget. stdout is read before stderr in each run.
        logsProcessor = processHandlerThread.scheduleWithFixedDelay(() -> {
            if (isActive()) {
                try {

                    processLogStream(appOut, bufferOut, buffer, getInstanceId(), false);
                    processLogStream(appErr, bufferErr, buffer, getInstanceId(), true);

                } catch (Exception e) {
                    log.error("Failed to process process logs for application process " + getInstanceId(), e);

                    // There is no return here, so the exit check below still runs after a read
                    // failure.
                    destroy(0);
                }

                if (!isRunning()) {
                    destroy(0);
                }
            }
        }, 100L, 100L, TimeUnit.MILLISECONDS);

        // Pings every second while a Process exists. A failure whose cause is a TimeoutException
        // stops the heartbeat for good; other failures are logged and retried the next second.
        heartbeat = processHandlerThread.scheduleAtFixedRate(() -> {
            if (isActive()) {
                try {
                    writeSessionPoolEvent(SessionPoolIOEventIn.ping, null, getAppSystemInput());
                } catch (Throwable e) {
                    log.error("Failed to send heartbeat ping to application process " + getInstanceId(), e);
                    if (e.getCause() instanceof TimeoutException) {
                        heartbeat.cancel(false);
                        String processid = getProcessId(process);
                        // The PID text is left out when the id is unknown.
                        processid = processid == null ? "" : "[PID=" + processid + "]";
                        log.fatal("Process " + getInstanceId() + " " + processid + " is not responding. Stopping ping events and waiting for its termination.");
                    }
                }
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS);
        log.debug("Process initialized for instance [" + getInstanceId() + "].");
    }

    @Override
    protected OutputStream getAppSystemInput() {
        return appIn;
    }

    @Override
    protected void destroyInternal() {
        if (isRunning()) {
            log.error("Killing Application process " + getInstanceId() + ".");
            process.destroy();
            forceKilled = true;
            // The watcher starts only if the process survived destroy and no timer exists yet. A
            // cancelled timer stays assigned, so later kills start none until execute clears it.
            if (isRunning() && exitStatusTimer == null) {
                exitStatusTimer = new Timer("Process exit status timer for " + getInstanceId(), true);
                exitStatusTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (!isRunning()) {
                                if (statusListener != null) {
                                    statusListener.statusChanged();
                                }
                                exitStatusTimer.cancel();
                                return;
                            }
                            exitStatusRetryCounter++;
                            if (exitStatusRetryCounter == EXIT_STATUS_RETRY_MAX) {
                                log.error("Failed to kill application process for instance [" + getInstanceId() + "], pid [" + getProcessId(process) + "]!");
                                exitStatusTimer.cancel();
                            }
                        } catch (Throwable t) {
                            log.error("Failed to check process exit status!", t);
                        }
                    }
                }, 500, 1000);
            }
        }
        if (statusListener != null) {
            statusListener.statusChanged();
        }
    }

    @Override
    protected void finalizeProcess() {
        log.debug("Finalize process for instance [" + getInstanceId() + "].");
        logsProcessor.cancel(false);
        heartbeat.cancel(false);
        closeStreamQuietly(appOut);
        closeStreamQuietly(appIn);
        closeStreamQuietly(appErr);
        log.debug("Process finalized for instance [" + getInstanceId() + "].");
    }

    @Override
    public boolean isRunning() {
        if (process == null) {
            log.debug("Process running check for instance [" + getInstanceId() + "] - false - process is null.");
            return false;
        } else {
            try {
                int val = process.exitValue();
                log.debug("Process running check for instance [" + getInstanceId() + "] - false - process returned exit value [" + val + "].");
                return false;
            } catch (Exception e) {
                return true; //exit value not available => running
            }
        }
    }

    /**
     * Splits lines as \n-terminated, dropping one \r before the \n, and keeps any partial line in
     * the caller's buffer. Lines the system-message handler accepts are consumed. Other lines are
     * logged with the instance id as prefix, at error level for stderr, but only while session
     * logging is off. Each call stops after about 100 ms or when no bytes are available.
     */
    private void processLogStream(InputStream out, StringBuilder bufferOut, byte[] buffer, String name, boolean isError) throws IOException {
        long start = System.currentTimeMillis();
        boolean timeout = false;
        while (out.available() > 0 && !timeout) {
            int available = out.available();
            // The read is capped at both the reported available count and the buffer length.
            int read = out.read(buffer, 0, (available > buffer.length ? buffer.length : available));
            bufferOut.append(new String(buffer, 0, read));
            while (bufferOut.indexOf("\n") >= 0) {
                int indexofNewLine = bufferOut.indexOf("\n");
                boolean isCR = indexofNewLine > 0 ? bufferOut.charAt(indexofNewLine - 1) == '\r' : false;
                String appMsg = bufferOut.subSequence(0, isCR ? indexofNewLine - 1 : indexofNewLine).toString();
                if (!handleSystemMessage(appMsg)) {
                    if (!isSessionLoggingEnabled()) {
                        String msg = "[" + name +  "] " + appMsg;
                        if (isError) {
                            log.error(msg);
                        } else {
                            log.info(msg);
                        }
                    }
                }
                bufferOut.delete(0, indexofNewLine + 1);
            }
            timeout = (System.currentTimeMillis() - start) > 100;//read 100ms
        }
    }

    @Override
    public boolean isForceKilled() {
        return forceKilled;
    }

    @Override
    protected boolean isActive() {
        return process != null;
    }

    @Override
    public boolean isResilient(){
        return false;
    }
}
