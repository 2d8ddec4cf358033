/*
 * Appends each string as a line to a UTF-8 log file, opened lazily in append mode, and writes a
 * startup marker each time the file is opened. Every logRotateMonitorRate-th line it checks the
 * file size. Past the limit, it closes the writer and moves the file to a rotated name,
 * overwriting any earlier rotated file, so one previous generation is kept. If the file cannot be
 * opened, output falls back to stderr. A shutdown hook closes the writer. The fields are not
 * synchronised.
 */
package com.jalvelio.ui.guipolicy;

import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

/**
 * A line consumer that writes said lines to a file.
 *
 * <p>The file is automatically rotated when it gets too large. A cache is used to keep file open
 * for performance. The cache is closed on a best effort basis via a JVM shutdown hook.
 */
class FileLogEventConsumer implements Consumer<String> {

    private final Path logfile;
    /**
     * Derived from the logfile name by inserting ".0" before the last extension. For example,
     * "logs/app.log" becomes "logs/app.0.log", "app" becomes "./app.0", and ".log" becomes
     * ".0.log".
     */
    private final Path rotatedLogfile;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes. Rotation needs a size strictly greater than this.
     */
    private int maxLogFileSizeBytes = 16 * 1024 * 1024; // 16MB
    private int logRotateMonitorRate = 64;
    private PrintStream cachedWriter;
    /**
     * Kept separate from cachedWriter because after an open failure cachedWriter is System.err and
     * this stays true. In that case opening is not retried until close or rotation clears the
     * flag.
     */
    private boolean initialisedWriter;
    private int logEntryCount;
    private Thread shutdownThread;

    FileLogEventConsumer(Path logfile) {
        Preconditions.checkNotNull(logfile);
        this.logfile = logfile;
        rotatedLogfile = getRotatedLogFile(logfile);
    }

    private static Path getRotatedLogFile(Path logfile) {
        Path fileName = logfile.getFileName();
        // getFileName is null for a root path such as "/".
        if (fileName == null) {
            throw new IllegalArgumentException("Logfile name cannot be empty");
        }
        String nameStr = fileName.toString();
        int lastDot = nameStr.lastIndexOf('.');
        String rotatedFilename;
        if (lastDot < 0) {
            rotatedFilename = nameStr + ".0";
        } else {
            rotatedFilename = nameStr.substring(0, lastDot) + ".0" + nameStr.substring(lastDot);
        }
        Path parent = logfile.getParent();
        if (null == parent) {
            parent = Paths.get(".");
        }
        return parent.resolve(rotatedFilename);
    }

    @Override
    public void accept(String s) {
        // The size check runs before the write, so the line that triggers rotation lands in the
        // fresh file.
        checkLogFileSize();
        getWriter().println(s);
    }

    int getMaxLogFileSize() {
        return maxLogFileSizeBytes;
    }

    void setMaxLogFileSize(int maxLogFileSizeBytes) {
        this.maxLogFileSizeBytes = maxLogFileSizeBytes;
    }

    int getLogRotateMonitorRate() {
        return logRotateMonitorRate;
    }

    void setLogRotateMonitorRate(int logRotateMonitorRate) {
        this.logRotateMonitorRate = logRotateMonitorRate;
    }

    /**
     * Resets the flag so the next accept reopens the file and writes a new startup marker. The
     * shutdown hook stays registered.
     */
    void close() {
        if (null != cachedWriter) {
            cachedWriter.close();
            cachedWriter = null;
        }
        initialisedWriter = false;
    }

    private void checkLogFileSize() {
        // logEntryCount is pre-incremented, so with a rate of 64 the check runs on calls 64, 128
        // and so on. A rate of 0 makes the modulo throw ArithmeticException, so the rate must be
        // positive.
        if (0 == ++logEntryCount % logRotateMonitorRate) {
            try {
                if (Files.exists(logfile) && Files.size(logfile) > maxLogFileSizeBytes) {
                    rotateLogFile();
                }
            } catch (IOException ex) {
                System.err.printf("Error rotating log file %s: %s (%s)%n", logfile, ex.getClass().getName(), ex.getMessage());
            }
        }
    }

    private void rotateLogFile() throws IOException {
        if (null != cachedWriter) {
            cachedWriter.close();
            cachedWriter = null;
        }
        initialisedWriter = false;
        // REPLACE_EXISTING discards the previous rotated file.
        Files.move(logfile, rotatedLogfile, StandardCopyOption.REPLACE_EXISTING);
    }

    private PrintStream getWriter() {
        if (!initialisedWriter) {
            initialisedWriter = true;
            try {
                cachedWriter = new PrintStream(
                        Files.newOutputStream(logfile, StandardOpenOption.APPEND, StandardOpenOption.CREATE),
                        false,
                        StandardCharsets.UTF_8.name());
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                cachedWriter.println("# Startup @ " + df.format(new Date()));
                installCleanupThread();
            } catch (IOException ex) {
                // Fallback path. Lines go to stderr, and the flag stays true, so later calls keep
                // using stderr.
                cachedWriter = System.err;
                cachedWriter.printf("Error creating log file %s: %s (%s)%n", logfile, ex.getClass().getName(), ex.getMessage());
                cachedWriter.println("Logging to stderr");
            }
        }
        return cachedWriter;
    }

    private void installCleanupThread() {
        // The null check registers at most one hook per instance, even across many reopenings. The
        // hook reads cachedWriter only at shutdown, so it closes whichever writer is current then.
        if (null == shutdownThread) {
            ThreadControl control = ThreadControl.INSTANCE;
            shutdownThread = control.newThread(() -> {
                if (null != cachedWriter) {
                    cachedWriter.close();
                }
            }, "shutdown-hook");
            Runtime.getRuntime().addShutdownHook(shutdownThread);
        }
    }
}
