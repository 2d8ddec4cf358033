/*
 * Runs on the manager's comms thread and keeps remote tunnel data connections going on a pool of
 * up to ten threads. run builds the pool, opens the first connection, then idles until interrupted
 * or until stop shuts the pool down. Each connection is a PlatformTunnelDataProcessor given this
 * worker, so processors can call back into restart, createTunnelConnection, the ready counters and
 * queueRetrieveSettings. The I/O timestamp is shared with the manager, and the ready and
 * connection-number counters are static, shared by every worker instance.
 */
package com.jalvelio.network;

import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.tunnel.TunnelConnectionRegistry;
import com.jalvelio.network.ssl.RemoteTunnelException;
import com.jalvelio.network.ssl.SSLProvider;
import com.jalvelio.network.ssl.SSLProviderFactory;
import com.jalvelio.service.account.AccountService;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformTunnelWorker implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformTunnelWorker.class);

    private final PlatformTunnelContext context;
    private final StringResource strRes;
    private final SecureRandom secureRandom;
    private final AccountService accountService;
    private final TunnelConnectionRegistry.Registrar connectionRegistry;
    private final AtomicLong ioTimestamp;
    private final ProxySupplier proxySupplier;
    private ThreadPoolExecutor executor;

    /**
     * Each is true only while its restart or connect loop is in progress, so a second caller
     * returns at once instead of starting another.
     */
    private final AtomicBoolean busyRestart = new AtomicBoolean(false);
    private final AtomicBoolean busyConnect = new AtomicBoolean(false);

    private static final String TUNNEL_URI_SYSTEM_PROPERTY = "com.talrotro.remoteTunnelURI";

    /**
     * Window given to ExceptionSuppressor for grouping repeated connect failures in the log.
     */
    private static final long CONNECT_EXCEPTION_SUPPRESS_TIME_MS = 10 * 60 * 1000; // 10 minutes
    private static final AtomicInteger readyConnections = new AtomicInteger(0);
    private static final AtomicInteger nextConnectionNumber = new AtomicInteger(0);

    PlatformTunnelWorker(PlatformTunnelContext context, StringResource strRes, SecureRandom secureRandom,
                         AccountService accountService, TunnelConnectionRegistry.Registrar connectionRegistry, AtomicLong ioTimestamp, ProxySupplier proxySupplier) {
        this.context = context;
        this.strRes = strRes;
        this.secureRandom = secureRandom;
        this.accountService = accountService;
        this.connectionRegistry = connectionRegistry;
        this.ioTimestamp = ioTimestamp;
        this.proxySupplier = proxySupplier;
    }

    @Override
    public void run() {
        // One core thread, at most ten, idle extras released after 5 s. A SynchronousQueue holds
        // no tasks, so each connection needs a free or new thread; an eleventh concurrent one is
        // rejected with RejectedExecutionException.
        executor = new ThreadPoolExecutor(1, 10,
                5000L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(),
                r -> {
                    Thread thread = ThreadControl.INSTANCE.newDaemonThread(r, "remote-tunnel-data-worker");
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                });

        createTunnelConnection();

        // The thread only waits here, waking every 60 s to see whether the pool was shut down; an
        // interrupt from the manager's shutdownNow ends it at once.
        while (!Thread.currentThread().isInterrupted() && !executor.isShutdown()) {
            try {
                // We only want this thread to live while the executor is alive.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                break;
            }
        }

        LOGGER.debug("Closing");
        close(executor);
    }

    void decrementReadyConnections() {
        // Floors at zero, so decrementing at 0 leaves 0.
        readyConnections.updateAndGet(n -> Math.max(n-1, 0));
    }

    void incrementReadyConnections() {
        readyConnections.incrementAndGet();
    }

    @SuppressWarnings("WeakerAccess")
    void createTunnelConnection() {
        boolean terminated = executor.isTerminated();
        boolean shutdown = executor.isShutdown();
        boolean busyConnecting = busyConnect.get();

        if(terminated || shutdown || busyConnecting) {
            String reason = terminated ? "terminated" : shutdown ? "shutdown" : "busy connecting";

            LOGGER.debug("Could not create tunnel connection '{}'", reason);
            return;
        }

        LOGGER.debug("Creating tunnel connection");

        // Set busy to true while creating DATA connection
        busyConnect.set(true);

        try {
            boolean shouldReconnect = true;
            ExceptionSuppressor suppressor = new ExceptionSuppressor(CONNECT_EXCEPTION_SUPPRESS_TIME_MS);
            while (!executor.isTerminated() && !executor.isShutdown() && shouldReconnect
                    && !Thread.currentThread().isInterrupted()) {
                try {
                    ioTimestamp.set(System.currentTimeMillis());
                    URI uri = getTunnelDestinationURI();
                    if (null == uri || !context.isAccountConfigured()) {
                        return;
                    }
                    SSLProviderFactory tunnelSSLProviderFactory =
                            new SSLProviderFactory(uri.getHost(),
                                    uri.getPort(),
                                    context.getCredentials(),
                                    context.getUserAgent().getAgent(),
                                    strRes,
                                    secureRandom,
                                    proxySupplier);
                    int connectionNumber = nextConnectionNumber.getAndIncrement();
                    SSLProvider sslProvider = tunnelSSLProviderFactory.create(connectionNumber);
                    suppressor.reset();
                    executor.purge();
                    executor.execute(new ThreadNameCustomiser(
                            new PlatformTunnelDataProcessor(connectionNumber, sslProvider, context, PlatformTunnelWorker.this, connectionRegistry, ioTimestamp),
                            threadName -> threadName + "-" + connectionNumber));
                    shouldReconnect = false;
                } catch (RemoteTunnelException ex) {
                    suppressor.handleOrSuppress(ex, (e, count) -> {
                        String repeat = count > 1 ? " (repeated " + count + " times)" : "";
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.error(e.getMessage() + repeat, e);
                        } else {
                            if (e.getCause() != null) {
                                LOGGER.error(e.getMessage() + ": " + ExceptionSuppressor.chainMessage(e.getCause()) + repeat);
                            } else {
                                LOGGER.error(e.getMessage() + repeat);
                            }
                        }
                    });
                    waitBeforeConnect();
                }
            }
        } finally {
            busyConnect.set(false);
        }
    }

    /**
     * The system property overrides the storage server URI; an unparsable value is ignored and the
     * context's URI, possibly null, is used.
     */
    private URI getTunnelDestinationURI() {
        URI uri = null;
        try {
            String override = System.getProperty(TUNNEL_URI_SYSTEM_PROPERTY);
            if (null != override) {
                uri = new URI(override);
            }
        } catch (final URISyntaxException ignored) {
            //ignore, explicit initialisation and null check below
        }
        if (null == uri) {
            uri = context.getStorageServerURI();
        }
        return uri;
    }

    /**
     * Restores the interrupt flag instead of swallowing it, so the connect loop's interrupt check
     * ends the retries.
     */
    private void waitBeforeConnect() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            LOGGER.debug("Remote tunnel thread interrupted");
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("WeakerAccess")
    void restart() {
        int readyConnections = PlatformTunnelWorker.readyConnections.get();
        if (readyConnections < 1) {
            if(!busyRestart.get()) {
                busyRestart.set(true);
                try {
                    LOGGER.debug("Restarting remote tunnel");
                    waitBeforeConnect();
                    createTunnelConnection();
                } finally {
                    busyRestart.set(false);
                }
            }
        }
        else {
            LOGGER.debug("Could not restart due to ready connections being available '{}'", readyConnections);
        }
    }

    public void stop() {
        close(executor);
    }

    /**
     * Null-safe, so the manager can call it before any tunnel started; shutdownNow also interrupts
     * running threads.
     */
    public static void close(ExecutorService executor) {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Marks the shared context for restart and asks the account service to fetch settings, so the
     * next manager refresh replaces the tunnel.
     */
    synchronized void queueRetrieveSettings() {
        context.setRestartRequired(true);
        accountService.retrieveSettings();
    }
}
