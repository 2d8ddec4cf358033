/*
 * Reports an uncaught exception twice: first as a stack trace on standard error, prefixed with the
 * thread name in brackets when the thread has one, then through the class logger at error level.
 */
package com.jalvelio.shared.app;

import com.google.common.base.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles uncaught exception by printing it to {@code System.err} and logging it.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultExceptionHandler.class);

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        printUncaughtException(thread, e);
        LOGGER.error("Uncaught exception in thread " + thread.getName(), e);
    }

    private void printUncaughtException(Thread thread, Throwable e) {
        String threadName = thread.getName();
        StringWriter writer = new StringWriter();
        writer.append("Uncaught exception: ");
        // A null or empty name drops the bracketed prefix, so "Uncaught exception: " is followed
        // directly by the trace.
        if (!Strings.isNullOrEmpty(threadName)) {
            writer.append('[').append(threadName).append("] ");
        }
        e.printStackTrace(new PrintWriter(writer));
        System.err.println(writer.toString());
    }
}
