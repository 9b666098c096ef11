/*
 * STAND-IN for the application that runs inside each process the session pool starts. The real
 * application code is an outside program; this one only speaks the pool's "$$SYSTEM: <event>
 * <epoch ms>[ <data>]" lines, so the pool can be run and tested. Events come from stdin, or in
 * resilient mode (-Dlordelio.sessionpool.in/out) from the input file, with the replies appended to
 * the output file while a lock on "<output file>.lock" marks this process alive. It prints one plain
 * line per event: to stdout, or with -Dlordelio.sessionLogDir to the instance's session log file.
 */
package org.lordelio.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lordelio.util.SessionLogsUtil;

/**
 * Gives every $$SYSTEM line one fixed reply and does no real work. Ping and recover give alive.
 * Launch gives launched after URL-decoding its packed properties and args. Connect and steal give
 * connected, and disconnect gives disconnected. Kill gives exiting and then ends the process at
 * once. Lines without the marker, or with fewer than three space-separated fields, are skipped,
 * and the epoch ms field is never read.
 */
public class StandInApplication {
    private static final String SYSTEM = "$$SYSTEM:";
    private static PrintStream out;
    private static OutputStream replies;

    public static void main(String[] args) throws Exception {
        String instanceId = System.getProperty("lordelio.instanceId");
        String logDir = System.getProperty("lordelio.sessionLogDir");
        out = System.out;
        if (logDir != null) {
            new File(logDir).mkdirs();
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            String logFile = SessionLogsUtil.getSessionLogFileName(logDir, instanceId, System.getProperty("lordelio.appPath"), pid);
            out = new PrintStream(new FileOutputStream(logFile, true), true, "UTF-8");
        }
        print("stand-in application " + instanceId + " started");
        String in = System.getProperty("lordelio.sessionpool.in");
        if (in == null) {
            replies = System.out;
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = stdin.readLine()) != null) {
                handle(line);
            }
            print("stdin closed, exiting");
        } else {
            runResilient(in, System.getProperty("lordelio.sessionpool.out"), Long.getLong("lordelio.sessionpool.timeout", 10000));
        }
        System.exit(0);
    }

    /**
     * Follows the input file, and exits when no pool holds "<input file>.lock" for poolTimeout ms.
     */
    private static void runResilient(String in, String outFile, long poolTimeout) throws Exception {
        FileChannel aliveLock = new RandomAccessFile(outFile + ".lock", "rw").getChannel();
        aliveLock.lock();
        replies = new FileOutputStream(outFile, true);
        RandomAccessFile input = new RandomAccessFile(in, "r");
        File poolLock = new File(in + ".lock");
        StringBuilder pending = new StringBuilder();
        long poolSeen = System.currentTimeMillis();
        while (true) {
            byte[] bytes = new byte[(int) (input.length() - input.getFilePointer())];
            input.readFully(bytes);
            pending.append(new String(bytes, StandardCharsets.UTF_8));
            int newLine;
            while ((newLine = pending.indexOf("\n")) >= 0) {
                handle(pending.substring(0, newLine).replace("\r", ""));
                pending.delete(0, newLine + 1);
            }
            if (isLockedByOther(poolLock)) {
                poolSeen = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - poolSeen > poolTimeout) {
                print("no session pool for " + poolTimeout + " ms, exiting");
                return;
            }
            Thread.sleep(100);
        }
    }

    private static boolean isLockedByOther(File lockFile) {
        if (!lockFile.exists()) {
            return false;
        }
        try (FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel()) {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                return true;
            }
            lock.release();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    private static void handle(String line) throws IOException {
        String[] parts = line.split(" ", 4); // $$SYSTEM:, event, epoch ms, data
        if (!SYSTEM.equals(parts[0]) || parts.length < 3) {
            return;
        }
        String event = parts[1];
        switch (event) {
        case "ping":
        case "recover":
            print(event);
            reply("alive");
            break;
        case "launch":
            // data: "<packed properties> <packed args>", each part '&'-joined and URL-encoded
            String[] data = parts.length > 3 ? parts[3].split(" ", -1) : new String[0];
            Map<String, String> properties = new LinkedHashMap<>();
            for (String pair : unpack(data.length > 0 ? data[0] : "")) {
                int eq = pair.indexOf('=');
                properties.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            print("launch with properties " + properties + " and args " + unpack(data.length > 1 ? data[1] : ""));
            reply("launched");
            break;
        case "connect":
        case "steal":
            print(event + " to " + (parts.length > 3 ? parts[3] : ""));
            reply("connected");
            break;
        case "disconnect":
            print(event);
            reply("disconnected");
            break;
        case "kill":
            print("kill, exiting");
            reply("exiting");
            System.exit(0);
            break;
        default:
            print("unknown event " + event);
        }
    }

    private static List<String> unpack(String packed) throws IOException {
        List<String> values = new ArrayList<>();
        for (String value : packed.split("&")) {
            if (!value.isEmpty()) {
                values.add(URLDecoder.decode(value, "UTF-8"));
            }
        }
        return values;
    }

    private static void reply(String event) throws IOException {
        replies.write((SYSTEM + " " + event + " " + System.currentTimeMillis() + "\r\n").getBytes(StandardCharsets.UTF_8));
        replies.flush();
    }

    private static void print(String line) {
        out.println(line);
        out.flush();
    }
}
