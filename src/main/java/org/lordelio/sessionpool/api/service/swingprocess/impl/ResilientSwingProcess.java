/*
 * Runs an application process, or reattaches to one already running, and exchanges messages with
 * it through two files instead of pipes: the app writes to the descriptor's output-stream path and
 * reads from its input-stream path. execute starts a new process, writes the descriptor as JSON,
 * then calls initialize. recover builds an instance in recovered mode and attaches to the process
 * by writing a recover event, then waiting for a recent alive system message. initialize opens
 * both files, takes an exclusive lock beside the input file and polls the output file every 100
 * ms, destroying the instance when reading fails or the process is gone. A recovered instance has
 * no Process handle, so its liveness comes from an atomic flag and from whether the app still
 * holds a lock file beside its output file.
 */
package org.lordelio.sessionpool.api.service.swingprocess.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.lordelio.Constants;
import org.lordelio.swingprocess.SessionPoolIOEventIn;
import org.lordelio.swingprocess.SessionPoolIOEventOut;
import org.lordelio.util.AppLogger;
import org.lordelio.util.SessionLogsUtil;

public class ResilientSwingProcess extends AbstractSwingProcess {
    /**
     * Interval in ms between Attacher runs; it is also the most time one Attacher run spends
     * draining the output file.
     */
    private static final long ATTACH_PERIOD = 100L;
    /**
     * Interval in ms between poller runs; it is also the most time one run spends reading, so a
     * run does not spill far into the next.
     */
    private static final long SYS_MSG_POLLING_PERIOD = 100L;
    /**
     * Number of failed exit checks before the kill timer gives up. With a 500 ms first delay and a
     * 1000 ms period, the fifth and last check falls at about 4.5 s.
     */
    private static final long EXIT_STATUS_RETRY_MAX = 5L;
    private ScheduledFuture<?> sysMsgProcessor;
    /**
     * True only for instances built by recover. It decides how isRunning, isActive, isForceKilled
     * and destroyInternal judge the process, because only a started instance holds a Process.
     */
    private boolean recovered;
    /**
     * Liveness of a recovered instance: execute sets it, and only the recovered branch of
     * destroyInternal clears it.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private boolean forceKilled = false;
    private Timer exitStatusTimer;
    private int exitStatusRetryCounter = 0;
    /**
     * Stays null in recovered mode.
     */
    private Process process;

    private FileInputStream sysIn;//from app
    private FileOutputStream sysOut;//to app
    /**
     * Stream and exclusive lock on the input file path plus ".lock"; both are held from initialize
     * until finalizeProcess.
     */
    private FileOutputStream sysOutLockStream;
    private FileLock sysOutLock;
    /**
     * Holds a trailing partial line from one poll to the next until its newline arrives.
     */
    private StringBuilder bufferOut = new StringBuilder();
    private byte[] buffer = new byte[4096];

    /**
     * Cancelled on success or on failure, so the attach loop stops.
     */
    private ScheduledFuture<?> attachProcessor;

    /**
     * Reports the outcome only through onSuccess, which receives the new instance, or through
     * onFail. Both run on processHandlerThread, except when the files cannot be opened: then
     * onFail runs on the calling thread. timeout is in ms, counted from the first Attacher run.
     * The instance handed to onSuccess has not executed yet, so its running flag is false and its
     * long-lived streams are not open.
     */
    public static void recover(SwingProcessDescriptor descriptor, ScheduledExecutorService processHandlerThread, ExecutorService stdinWriterExecutor,
                               Consumer<ResilientSwingProcess> onSuccess, Runnable onFail, long timeout) {
        ResilientSwingProcess process = new ResilientSwingProcess(descriptor, processHandlerThread, stdinWriterExecutor, true);
        process.attach(onSuccess, onFail, timeout);
    }

    private ResilientSwingProcess(SwingProcessDescriptor descriptor, ScheduledExecutorService processHandlerThread, ExecutorService stdinWriterExecutor, boolean recovered) {
        // The logger is built for the descriptor's path under this class name.
        super(descriptor, AbstractSwingProcess.initLogger(descriptor.getPath(), ResilientSwingProcess.class.getCanonicalName()), processHandlerThread, stdinWriterExecutor);
        this.recovered = recovered;
    }

    public ResilientSwingProcess(SwingProcessDescriptor descriptor, ScheduledExecutorService processHandlerThread, ExecutorService stdinWriterExecutor) {
        this(descriptor, processHandlerThread, stdinWriterExecutor, false);
    }

    @Override
    public void execute() throws Exception {
        // The flag is set first, so in recovered mode isActive and isRunning already return true
        // when the poller starts. In started mode, process logging is set up on the new Process
        // before initialize opens the files.
        log.debug("Execute swing process [" + getInstanceId() + "].");
        running.set(true);
        if (recovered) {
            log.info("Attached to resilient application process [" + getInstanceId() + "] from [" + descriptor.getBaseDir() + "]");
        } else {
            String initMsg = "Starting resilient application process [" + getInstanceId() + "] " + (isIdle() ? "[IDLE]" : "") + " from [" + descriptor.getBaseDir() + "] : " + descriptor.getProtectedCommand();
            // The runnable passed in only logs the start message.
            process = startProcess(()->log.info(initMsg));
            log.debug("Process started for instance [" + getInstanceId() + "].");

            writeDescriptor();
            initLogging(process);
        }
        initialize();
    }

    /**
     * Throws if a file cannot be opened or the lock call fails; in that case no poller is
     * scheduled.
     */
    private void initialize() throws Exception {
        // signalizing status change BEFORE initiating the stream attachment
        if (statusListener != null) {
            statusListener.statusChanged();
        }
        try {

            sysIn = new FileInputStream(descriptor.getOutputStreamPath());
            // Append mode keeps the existing content of the app's input file instead of truncating
            // it.
            sysOut = new FileOutputStream(descriptor.getInputStreamPath(), true);
            sysOutLockStream = new FileOutputStream(descriptor.getInputStreamPath() + ".lock");
            // FileChannel.lock blocks until the exclusive lock is free, so initialize waits as
            // long as another holder keeps it.
            sysOutLock = sysOutLockStream.getChannel().lock();
        } catch (Exception e) {
            log.error("Failed to initialize process streams for application process " + getInstanceId(), e);
            throw e;
        }

        // Each run drains pending output, then checks liveness; a failure in either step destroys
        // the instance and ends the run.
        sysMsgProcessor = processHandlerThread.scheduleAtFixedRate(() -> {
            if (isActive()) {
                try {

                    processSysMsgStream(sysIn, bufferOut, buffer, getInstanceId(), false);

                } catch (Exception e) {
                    log.error("Failed to process process logs for application process " + getInstanceId() + "! Destroying...", e);

                    destroy(0);
                    return;
                }

                // In recovered mode this asks the lock file beside the app's output; otherwise it
                // asks the Process exit state.
                if (!checkProcessRunning()) {
                    log.warn("Process for instance [" + getInstanceId() + "] not running! Destroying...");

                    destroy(0);
                    return;
                }
            }
            // Destroys a started instance whose process has exited; recovered instances skip this
            // check.
            if (!recovered && process != null && !isRunning()) {
                destroy(0);
            }
        }, SYS_MSG_POLLING_PERIOD, SYS_MSG_POLLING_PERIOD, TimeUnit.MILLISECONDS);
        log.debug("Process initialized for instance [" + getInstanceId() + "].");
    }

    /**
     * Opens a separate pair of file streams, not the ones initialize opens, and runs Attacher at
     * once and then every ATTACH_PERIOD ms. If a file cannot be opened, attachFailed runs straight
     * away on the calling thread.
     */
    public void attach(Consumer<ResilientSwingProcess> onSuccess, Runnable onFail, long timeout) {
        log.info("Attaching to instance [" + getInstanceId() + "]...");
        InputStream attachIn = null;
        OutputStream attachOut = null;
        try {
            attachIn = new FileInputStream(descriptor.getOutputStreamPath());
            attachOut = new FileOutputStream(descriptor.getInputStreamPath(), true);

            attachProcessor = processHandlerThread.scheduleAtFixedRate(new Attacher(attachIn, attachOut, onFail, onSuccess, timeout), 0L, ATTACH_PERIOD, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            attachFailed(attachIn, attachOut, onFail, e);
        }
    }

    /**
     * The null check covers a failure that happens before the Attacher was scheduled.
     */
    private void attachFailed(InputStream attachIn, OutputStream attachOut, Runnable onFail, Exception e) {
        closeStreamQuietly(attachIn);
        closeStreamQuietly(attachOut);

        log.error("Failed to attach to instance [" + getInstanceId() + "]!", e);
        if (attachProcessor != null) {
            attachProcessor.cancel(false);
        }
        onFail.run();
    }

    /**
     * Called from inside the running Attacher, so cancel(false) lets that run finish and only
     * stops the later ones.
     */
    private void attachSuccess(InputStream attachIn, OutputStream attachOut, Consumer<ResilientSwingProcess> onSuccess) {
        closeStreamQuietly(attachIn);
        closeStreamQuietly(attachOut);

        log.info("Successfully attached to instance [" + getInstanceId() + "]!");
        attachProcessor.cancel(false);
        onSuccess.accept(this);
    }

    @Override
    protected OutputStream getAppSystemInput() {
        return sysOut;
    }

    @Override
    protected void destroyInternal() {
        if (isRunning()) {
            log.error("Killing Application process " + getInstanceId() + ".");
            if (!recovered) {
                process.destroy();
                forceKilled = true;
                // The daemon thread keeps a pending check from holding the JVM open.
                exitStatusTimer = new Timer("Process exit status timer for " + getInstanceId(), true);
                exitStatusTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Once the exit is seen, the listener is told the final state and
                            // checking stops.
                            if (!isRunning()) {
                                if (statusListener != null) {
                                    statusListener.statusChanged();
                                }
                                exitStatusTimer.cancel();
                                return;
                            }
                            exitStatusRetryCounter++;
                            // Equality is enough, because the counter rises by one per run and the
                            // timer stops when the counter reaches the limit.
                            if (exitStatusRetryCounter == EXIT_STATUS_RETRY_MAX) {
                                log.error("Failed to kill application process for instance [" + getInstanceId() + "], pid [" + getProcessId(process) + "]!");
                                exitStatusTimer.cancel();
                            }
                        } catch (Throwable t) {
                            log.error("Failed to check process exit status!", t);
                        }
                    }
                }, 500, 1000);
            } else {
                log.warn("Trying to kill a recovered process. It is not possible to force kill the process. Sending kill request to app instance.");
                sendKillSignal();
                // Cleared without any confirmation, so isRunning and isActive turn false even if
                // the app ignores the request.
                running.set(false);
            }
        }
        if (statusListener != null) {
            statusListener.statusChanged();
        }
    }

    @Override
    protected void finalizeProcess() {
        log.debug("Finalize process for instance [" + getInstanceId() + "].");
        sysMsgProcessor.cancel(false);
        closeStreamQuietly(sysIn);
        closeStreamQuietly(sysOut);
        try {
            sysOutLock.release();
        } catch (Exception ignore) {
        }
        closeStreamQuietly(sysOutLockStream);
        log.debug("Process finalized for instance [" + getInstanceId() + "].");
    }


    @Override
    public boolean isRunning() {
        if (recovered) {
            boolean isRunning = running.get();
            if (!isRunning) {
                log.debug("Recovered process running check for instance [" + getInstanceId() + "] - " + isRunning + ".");
            }
            return isRunning;
        } else {
            if (process == null) {
                log.debug("Process running check for instance [" + getInstanceId() + "] - false - process is null.");
                return false;
            }
            try {
                int val = process.exitValue();
                log.debug("Process running check for instance [" + getInstanceId() + "] - false - process returned exit value [" + val + "].");
                return false;
            } catch (Exception e) {
                return true; //exit value not available => running
            }
        }
    }

    @Override
    protected boolean isActive() {
        if (recovered) {
            boolean isRunning = running.get();
            if (!isRunning) {
                log.debug("Recovered process active check for instance [" + getInstanceId() + "] - " + isRunning + ".");
            }
            return isRunning;
        } else {
            if (process == null) {
                log.debug("Process active check for instance [" + getInstanceId() + "] - false - process is null.");
            }
            return process != null;
        }
    }

    @Override
    public boolean isResilient() {
        return true;
    }

    @Override
    public boolean isForceKilled() {
        if (recovered) {
            return false;
        } else {
            return forceKilled;
        }
    }

    /**
     * In recovered mode, liveness is read from the app's output file plus ".lock". A missing file
     * means not running. A successful tryLock means no other process holds the lock, so the app is
     * taken as gone. tryLock returns null while another process holds it, and any exception counts
     * as still running. A lock taken here is released when try-with-resources closes the stream.
     */
    private boolean checkProcessRunning() {
        if (!recovered) {
            return isRunning();
        }
        File appOutLock = new File(descriptor.getOutputStreamPath() + ".lock");
        if (!appOutLock.exists()) {
            log.debug("Check recovered process - not running - app out lock does not exist, instance [" + getInstanceId() + "].");
            return false;
        }
        try (FileOutputStream appOutLockFOS = new FileOutputStream(appOutLock)) {
            FileLock lock = appOutLockFOS.getChannel().tryLock();//if able to obtain lock, means process already dead
            if (lock != null) {
                log.debug("Check recovered process - not running - app out lock successfully locked, instance [" + getInstanceId() + "].");
                return false;
            }

        } catch (Exception e) {
            AppLogger.debug("Failed to acquire SP out lock!", e);
        }
        return true;
    }

    /**
     * Writes the whole descriptor with Jackson to descriptorsDir/<normalized instance
     * id>.descriptor on processHandlerThread about 1 ms later, so execute does not wait for the
     * write. Failures are only logged.
     */
    private void writeDescriptor() {
        log.debug("Create process descriptors for instance [" + getInstanceId() + "].");
        processHandlerThread.schedule(new Runnable() {
            @Override
            public void run() {
                try {

                    File descDir = new File(descriptor.getDescriptorsDir());
                    if (!descDir.exists()) {
                        descDir.mkdirs();
                    }
                    File descFile = new File(descDir.getPath() + File.separator + SessionLogsUtil.normalizeForFileName(descriptor.getInstanceId()) + ".descriptor");
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.writer().writeValue(descFile, descriptor);

                    log.debug("Process descriptors created for instance [" + getInstanceId() + "].");
                } catch (Exception e) {
                    log.error("Failed to write process descriptor!", e);
                }
            }
        }, 1, TimeUnit.MILLISECONDS);

    }

    /**
     * Reads only bytes already available, splits complete lines on \n, strips one \r before it and
     * passes each line to the inherited handleSystemMessage. For example, buffered "a\r\nb" yields
     * "a" and keeps "b" for the next poll. The loop stops when nothing is available or after
     * SYS_MSG_POLLING_PERIOD ms.
     */
    private void processSysMsgStream(InputStream out, StringBuilder bufferOut, byte[] buffer, String name, boolean isError) throws IOException {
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
                handleSystemMessage(appMsg);
                bufferOut.delete(0, indexofNewLine + 1);
            }
            timeout = (System.currentTimeMillis() - start) > SYS_MSG_POLLING_PERIOD;
        }
    }

    /**
     * Handshake run on every ATTACH_PERIOD tick. The first run records the start time and writes a
     * recover event to the app's input file. Later runs scan the output file for an alive system
     * message, and the run after one is seen reports success. Any exception, the timeout included,
     * ends in attachFailed. The recovered field here hides the outer one and only records that
     * alive was seen.
     */
    private class Attacher implements Runnable {
        private final InputStream attachIn;
        private final OutputStream attachOut;
        private final Runnable onFail;
        private final Consumer<ResilientSwingProcess> onSuccess;
        private final long timeout;

        private StringBuilder stringBuffer = new StringBuilder();
        private byte[] buffer = new byte[4096];
        private boolean recoverSent;
        private boolean recovered;

        /**
         * Null until the first run; the timeout is measured from this value.
         */
        private Long recoverStarted;

        public Attacher(InputStream attachIn, OutputStream attachOut, Runnable onFail, Consumer<ResilientSwingProcess> onSuccess, long timeout) {
            this.attachIn = attachIn;
            this.attachOut = attachOut;
            this.onFail = onFail;
            this.onSuccess = onSuccess;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            try {
                if (recovered) {
                    attachSuccess(attachIn, attachOut, onSuccess);
                    return;
                }
                if (recoverStarted == null) {
                    recoverStarted = System.currentTimeMillis();
                } else {
                    // For example, a timeout of 3000 with the 100 ms period allows about 30 runs
                    // before the attach fails.
                    if (System.currentTimeMillis() - recoverStarted > timeout) {
                        throw new IllegalStateException("Timeout to attach exceeded!");
                    }
                }

                if (!recoverSent) {
                    recoverSent = true;
                    writeSessionPoolEvent(SessionPoolIOEventIn.recover, null, attachOut);
                } else {
                    processStream(attachIn, stringBuffer, buffer);
                }

            } catch (Exception e) {
                attachFailed(attachIn, attachOut, onFail, e);
            }
        }

        /**
         * Splits lines the same way as processSysMsgStream, but hands them to Attacher's own
         * handler and limits each run to ATTACH_PERIOD ms.
         */
        private void processStream(InputStream out, StringBuilder bufferOut, byte[] buffer) throws IOException {
            long start = System.currentTimeMillis();
            boolean timeout = false;
            while (out.available() > 0 && !timeout) {
                int available = out.available();
                int read = out.read(buffer, 0, (available > buffer.length ? buffer.length : available));
                bufferOut.append(new String(buffer, 0, read));
                while (bufferOut.indexOf("\n") >= 0) {
                    int indexofNewLine = bufferOut.indexOf("\n");
                    boolean isCR = indexofNewLine > 0 ? bufferOut.charAt(indexofNewLine - 1) == '\r' : false;
                    String appMsg = bufferOut.subSequence(0, isCR ? indexofNewLine - 1 : indexofNewLine).toString();
                    handleSystemMessage(appMsg);
                    bufferOut.delete(0, indexofNewLine + 1);
                }
                timeout = (System.currentTimeMillis() - start) > ATTACH_PERIOD;
            }
        }

        /**
         * Expects "$$SYSTEM: <name> <millis>", split at spaces into at most three parts. A
         * non-numeric third part throws NumberFormatException, which fails the attach. A message
         * whose timestamp is older than Constants.APP_SYSTEM_MSG_THRESHOLD ms is ignored, so an
         * old alive line in the file does not count.
         */
        private void handleSystemMessage(String appMsg) {
            if (!appMsg.startsWith("$$SYSTEM:")) {
                return;
            }
            String[] sysMsgSplit = appMsg.split(" ", 3);
            if (sysMsgSplit.length < 3) {
                return;
            }
            Long timestamp = Long.parseLong(sysMsgSplit[2]);
            if ((System.currentTimeMillis() - timestamp) > Constants.APP_SYSTEM_MSG_THRESHOLD) {
                log.debug("System message [" + appMsg + "] received with latency > " + Constants.APP_SYSTEM_MSG_THRESHOLD);
                return;
            }
            String systemMsg = sysMsgSplit[1];
            if (SessionPoolIOEventOut.alive.name().equals(systemMsg)) {
                recovered = true;
            }
        }
    }
}
