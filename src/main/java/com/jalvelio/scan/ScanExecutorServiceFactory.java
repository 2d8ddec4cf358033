/*
 * Creates a fixed thread pool for scans, sized by device count and capped by the configured
 * maximum.
 */
package com.jalvelio.scan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanExecutorServiceFactory {
    private final int maximumConcurrentScans;

    public ScanExecutorServiceFactory(int maximumConcurrentScans) {
        this.maximumConcurrentScans = maximumConcurrentScans;
    }

    public ExecutorService create(int deviceCount) {
        // The pool always has at least one thread. For example, 5 devices with a maximum of 2
        // gives 2 threads, and 0 devices gives 1.
        return Executors.newFixedThreadPool(Math.max(1, Math.min(deviceCount, maximumConcurrentScans)));
    }
}
