/*
 * Holds immutable connection settings for backup transfers and derives a heartbeat timeout and
 * safe speed or timeout limits from them. The constructor rejects fewer than one concurrent device
 * or a timeout under ten seconds, and stores everything else as given. The static helpers relate
 * speed and timeout through one rule: within a connection timeout, each concurrent device must be
 * able to move two 64 KiB chunks. log() writes the values at debug level and returns the instance
 * so it can be chained after construction.
 */
package com.jalvelio.service.backup;

import com.jalvelio.backup.online.NetworkUtilisationProvider;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.format.BytesToSize;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupConnectionParameters {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupConnectionParameters.class);

    private static final double SAFETY_FACTOR = 2.0;
    private static final double CONNECTION_CHUNK_SIZE_IN_BYTES = 64.0d * 1024.0d;

    /**
     * safeSpeed applies this as a floor, so no computed speed limit drops below 1024 bytes per
     * second.
     */
    final static int MINIMUM_SPEED_LIMIT_BYTES_PER_SECOND = 1024;
    final static int MAXIMUM_HEARTBEAT_TIMEOUT_IN_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

    private final int connectionTimeoutInMillis;
    private final int maximumConcurrentDevices;
    private final int retryDelayInMillis;
    private final int maximumRetryCount;
    private final int connectionPoolSize;
    private final NetworkUtilisationProvider networkUtilisationProvider;
    private final OioConnectionParameters oioConnectionParameters;

    public BackupConnectionParameters(
            final int connectionTimeoutInMillis,
            final int maximumConcurrentDevices,
            final int retryDelayInMillis,
            final int maximumRetryCount,
            final int connectionPoolSize,
            final OioConnectionParameters oioConnectionParameters,
            final NetworkUtilisationProvider networkUtilisationProvider) {

        Preconditions.checkArgument(maximumConcurrentDevices >= 1, "maximumConcurrentDevices must be non-negative");
        Preconditions.checkArgument(connectionTimeoutInMillis >= TimeUnit.SECONDS.toMillis(10), "connectionTimeoutInMillis must be greater or equal to 10 seconds");

        this.connectionTimeoutInMillis = connectionTimeoutInMillis;
        this.maximumConcurrentDevices = maximumConcurrentDevices;
        this.retryDelayInMillis = retryDelayInMillis;
        this.maximumRetryCount = maximumRetryCount;
        this.connectionPoolSize = connectionPoolSize;
        this.oioConnectionParameters = oioConnectionParameters;
        this.networkUtilisationProvider = networkUtilisationProvider;
    }

    public int getConnectionTimeoutInMillis() {
        return connectionTimeoutInMillis;
    }

    public int getMaximumConcurrentDevices() {
        return maximumConcurrentDevices;
    }

    public int getRetryDelayInMillis() {
        return retryDelayInMillis;
    }

    public int getMaximumRetryCount() {
        return maximumRetryCount;
    }

    public int getHeartbeatTimeoutInMillis() {
        // The heartbeat is a quarter of the connection timeout, capped at five seconds: 10000 ms
        // gives 2500 ms, and 30000 ms gives 7500, which is capped to 5000.
        return Math.min(connectionTimeoutInMillis / 4, MAXIMUM_HEARTBEAT_TIMEOUT_IN_MILLIS);
    }

    public int getConnectionPoolSize() {
        return connectionPoolSize;
    }

    public OioConnectionParameters getOioConnectionParameters() {
        return oioConnectionParameters;
    }

    public NetworkUtilisationProvider getNetworkUtilisationProvider() {
        return networkUtilisationProvider;
    }

    public static int minimumSafeSpeedLimit(final int maximumConcurrentDevices, final int connectionTimeoutInMillis) {
        // The timeout is truncated to whole seconds before dividing. For example, 4 devices and
        // 30000 ms give ceil(65536 × 4 × 2 / 30) = 17477 bytes per second. One device and 200000
        // ms give 656, which is raised to the 1024 floor.
        final long speed = (long) Math.ceil(CONNECTION_CHUNK_SIZE_IN_BYTES * maximumConcurrentDevices * SAFETY_FACTOR / TimeUnit.MILLISECONDS.toSeconds(connectionTimeoutInMillis));
        return (int) safeSpeed(speed);
    }

    static int minimumSafeConnectionTimeout(final long speedLimit) {
        // This inverts the speed rule for a single device, rounded up to whole seconds: a limit of
        // 1024 bytes per second gives 128 s (128000 ms), and 3000 gives 44000 ms.
        return (int) TimeUnit.SECONDS.toMillis((long) Math.ceil(CONNECTION_CHUNK_SIZE_IN_BYTES * SAFETY_FACTOR / speedLimit));
    }

    static long safeSpeed(final long speed) {
        return Math.max(MINIMUM_SPEED_LIMIT_BYTES_PER_SECOND, speed);
    }

    public BackupConnectionParameters log() {
        LOGGER.debug("Connection timeout set to {} milliseconds", getConnectionTimeoutInMillis());
        LOGGER.debug("Maximum concurrent devices set to {}", getMaximumConcurrentDevices());
        LOGGER.debug("Connection retry delay set to {} milliseconds", getRetryDelayInMillis());
        LOGGER.debug("Maximum retry count set to {}", getMaximumRetryCount());
        LOGGER.debug("Connection heartbeat timeout set to {} milliseconds", getHeartbeatTimeoutInMillis());
        LOGGER.debug("Connection pool size set to {}", BytesToSize.format(getConnectionPoolSize()));

        return this;
    }
}
