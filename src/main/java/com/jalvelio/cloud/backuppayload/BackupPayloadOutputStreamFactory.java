/*
 * Contract for opening the stream through which one backup payload is sent, with its transmission,
 * retry, cancellation, progress and telemetry parameters.
 */
package com.jalvelio.cloud.backuppayload;

import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StopItemCallback;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.talrotro.telemetry.TelemetrySession;

import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Supplier;

public interface BackupPayloadOutputStreamFactory
{
    /**
     * Window size, small-file threshold, flush and activity hooks, tokens, callbacks and OIO
     * parameters are all passed on each call, not held by the factory. One factory can therefore
     * serve payloads with different settings. Opening may throw the declared key store and
     * algorithm exceptions.
     */
    OutputStream openPayloadOutput(BackupPayloadDescriptor payloadDescriptor,
                                   int transmissionWindowSize,
                                   long smallFileThreshold,
                                   RetryManager retryManager,
                                   Supplier<Boolean> forceFlush,
                                   Runnable activityNotification,
                                   CancellationToken cancellationToken,
                                   AbortionToken abortionToken,
                                   StopItemCallback stopItemCallback,
                                   BackupProgressCallback progressCallback,
                                   OioConnectionParameters oioConnectionParameters,
                                   TelemetrySession telemetrySession) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException;
}
