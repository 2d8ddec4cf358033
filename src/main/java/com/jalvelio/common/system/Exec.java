/*
 * Locates executables in a fixed set of system directories and runs them as child processes,
 * handing standard output to a transformer the caller supplies. The list and varargs execute
 * overloads all lead into the String-array overload. That overload builds the command, starts the
 * process, drains standard output and standard error on two threads, waits for the exit and joins
 * both threads. A failed start, a nonzero exit or a stream read failure becomes a
 * ProcessException, which carries the exit code and the collected standard error whenever the
 * process ran.
 */
package com.jalvelio.common.system;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Exec {
    private static final Logger log = LoggerFactory.getLogger(Exec.class);

    /**
     * Tries to find the path to the given executable.
     * @param name is either an absolute or relative path to the executable or just the file name.
     * @return an absolute path to the executable if found
     * @throws FileNotFoundException if the file was not found
     */
    public static Path findExecutable(String name) throws FileNotFoundException {
        return findOptionalExecutable(name).orElseThrow(() -> new FileNotFoundException(String.format("'%s' not found", name)));
    }

    @SuppressFBWarnings(value = "DMI_HARDCODED_ABSOLUTE_FILENAME")
    public static Optional<Path> findOptionalExecutable(String name) {
        // Directories are searched in this order, so /sbin/x wins over /usr/bin/x when both exist;
        // PATH is not consulted.
        Path[] path = {
                Paths.get("/sbin"), Paths.get("/bin"),
                Paths.get("/usr/sbin"), Paths.get("/usr/bin")
        };

        for (Path p : path) {
            // Path.resolve returns an absolute name unchanged, so such a name is simply tested as
            // it is, while a relative name like "local/tool" is tried under each directory.
            var candidate = p.resolve(name);
            if (Files.isExecutable(candidate))
                return Optional.of(candidate);
        }

        return Optional.empty();
    }

    public static List<String> execute(Path executable, List<String> arguments) throws ProcessException, InterruptedException {
        return execute(executable, arguments.toArray(String[]::new));
    }

    /**
     * Executes the executable with the given arguments and collects the lines sent to standard output.
     * @param executable the executable to run.
     * @param arguments the arguments to pass
     * @return the lines sent to standard output
     * @throws ProcessException if the exit code is not 0 or an error occurred while reading standard output or standard error
     * @throws InterruptedException if {@link Process#waitFor} was interrupted
     */
    public static List<String> execute(Path executable, String... arguments) throws ProcessException, InterruptedException {
        return execute(executable,  arguments, lines -> lines.collect(Collectors.toList()));
    }

    public static <T> T execute(Path executable, List<String> arguments, Function<Stream<String>, T> outputTransformer) throws ProcessException, InterruptedException {
        return execute(executable, arguments.toArray(String[]::new), outputTransformer);
    }

    private static Process start(ProcessBuilder builder) throws ProcessException {
        try {
            return builder.start();
        } catch (IOException e) {
            throw errorDuringStart(builder.command(), e);
        }
    }

    /**
     * Runs the executable and passes its standard output lines to the transformer.
     * Standard output and standard error are read on separate threads.
     */
    public static <T> T execute(Path executable, String[] arguments, Function<Stream<String>, T> outputTransformer) throws ProcessException, InterruptedException {
        // The arguments are copied into a mutable list because Arrays.asList is fixed-size and
        // cannot take the executable inserted at index 0.
        var cmd = new ArrayList<>(Arrays.asList(arguments));
        cmd.add(0, executable.toString());

        log.trace("Executing {}", String.join(" ", cmd));

        // A start failure becomes a ProcessException without a Result, since no exit code exists
        // yet.
        var proc = start(new ProcessBuilder(cmd));

        AtomicReference<T> stdout = new AtomicReference<>();
        AtomicReference<Throwable> stdoutEx = new AtomicReference<>();
        // Both pipes are drained at the same time because a child that fills an unread pipe buffer
        // blocks, and waitFor would then never return.
        var outThread = new Thread(() -> {
            try (var r = new BufferedReader(
                    new InputStreamReader(proc.getInputStream(), Charset.defaultCharset()))) {
                // The transformer runs on this thread and must consume the lazy stream before it
                // returns, because the reader is closed right afterwards. Any Throwable from the
                // transformer or the read is stored rather than lost with the thread, and peek
                // logs only the lines the transformer actually pulls.
                stdout.set(outputTransformer.apply(
                        r.lines().peek(l -> log.trace("{}: stdout: [{}]", executable, l))
                ));
            } catch (Throwable t) {
                stdoutEx.set(t);
            }
        });
        outThread.start();

        AtomicReference<String> stderr = new AtomicReference<>();
        AtomicReference<Throwable> stderrEx = new AtomicReference<>();

        var errThread = new Thread(() -> {
            try (var r = new BufferedReader(
                    new InputStreamReader(proc.getErrorStream(), Charset.defaultCharset()))) {
                // Lines are joined with the platform separator, so output "a\nb\n" becomes "a",
                // the separator, then "b", and the trailing newline is dropped.
                stderr.set(r.lines()
                        .peek(l -> log.trace("{}: stderr: [{}]", executable, l))
                        .collect(Collectors.joining(System.lineSeparator())));
            } catch (Throwable t) {
                stderrEx.set(t);
            }
        });
        errThread.start();

        var result = proc.waitFor();

        // Joining after the exit ensures both readers have reached end of stream and filled their
        // AtomicReferences before any of them is inspected.
        outThread.join();
        errThread.join();

        // Success needs exit code 0 and no failure on either stream; the transformer's value is
        // returned as is, even when it is null.
        if (result == 0 && stdoutEx.get() == null && stderrEx.get() == null) {
            log.trace("Result: {}", stdout.get());
            return stdout.get();
        }

        // A nonzero exit takes precedence, and reader failures ride along as suppressed
        // exceptions. For example, exit 2 plus a stdout failure gives an exec error whose Result
        // has exitCode 2 and one suppressed exception.
        if (result != 0) {
            var ex = errorDuringExec(cmd, result, stderr.get());
            if (stdoutEx.get() != null)
                ex.addSuppressed(stdoutEx.get());
            if (stderrEx.get() != null)
                ex.addSuppressed(stderrEx.get());
            throw ex;
        }

        // This is reached only with exit 0, so the Result's exit code is 0. Standard error may be
        // null here if its reader also failed, and MessageFormat then prints "null".
        if (stdoutEx.get() != null) {
            var ex = errorGatheringStdout(cmd, stdoutEx.get(), result, stderr.get());
            if (stderrEx.get() != null)
                ex.addSuppressed(stderrEx.get());
            throw ex;
        }

        // Only one case is left: exit 0, stdout read without error, and the stderr reader failed.
        throw errorGatheringStderr(cmd, stderrEx.get(), result, stderr.get());
    }

    /**
     * Subclasses IOException so callers can handle it like other I/O errors; getResult is empty
     * only for start failures.
     */
    public static class ProcessException extends IOException {
        private Result result;

        public static class Result {
            public final int exitCode;
            public final String stderr;

            public Result(int exitCode, String stderr) {
                this.exitCode = exitCode;
                this.stderr = stderr;
            }
        }

        private ProcessException(String message) {
            this(message, null);
        }

        private ProcessException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * The method is private and returns this, so only the factory methods below attach a
         * Result, chained onto construction.
         */
        private ProcessException withResult(int exitCode, String stderr) {
            this.result = new Result(exitCode, stderr);
            return this;
        }

        public Optional<Result> getResult() {
            return Optional.ofNullable(this.result);
        }
    }

    private static ProcessException errorDuringStart(List<String> command, Throwable cause) {
        // MessageFormat treats a lone quote as an escape, so the quotes around the command must be
        // doubled to print.
        String msg = MessageFormat.format("Could not start process using command ''{0}''", String.join(" ", command));
        return new ProcessException(msg, cause);
    }

    private static ProcessException errorDuringExec(List<String> command, int exitCode, String stderr) {
        // The exit code is formatted for the locale, so 1000 shows as "1,000" under an English
        // locale.
        var msg = MessageFormat.format(
                "Error during execution of command ''{0}'', exit code={1}, stderr={2}",
                String.join(" ", command), exitCode, stderr
        );

        return new ProcessException(msg).withResult(exitCode, stderr);
    }


    private static ProcessException errorGatheringStdout(List<String> command, Throwable cause, int exitCode, String stderr) {
        var msg = MessageFormat.format(
                "Error gathering stdout for command ''{0}'', exit code={1}, stderr={2}",
                String.join(" ", command), exitCode, stderr
        );

        return new ProcessException(msg, cause).withResult(exitCode, stderr);
    }

    private static ProcessException errorGatheringStderr(List<String> command, Throwable cause, int exitCode, String stderr) {
        var msg = MessageFormat.format(
                "Error gathering stderr for command ''{0}'', exit code={1}, stderr={2}",
                String.join(" ", command), exitCode, stderr
        );

        return new ProcessException(msg, cause).withResult(exitCode, stderr);
    }
}
