/*
 * Chooses a payload stream implementation once, at construction, from the connection
 * implementation setting, and forwards every open call to it unchanged. The setting value is
 * trimmed and lowercased, so " OIO " selects the OIO factory, while "jetty" and any unrecognised
 * value select the Jetty factory. The two branches take different dependencies: Jetty uses the
 * error manager, and OIO uses the proxy supplier and the setting store. Those constructor
 * arguments matter only for their own branch.
 */
package com.jalvelio.cloud.backuppayload;

import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StopItemCallback;
import com.jalvelio.cloud.StoragePlatformClient;
import com.jalvelio.cloud.backuppayload.jetty.JettyBackupPayloadOutputStreamFactory;
import com.jalvelio.cloud.backuppayload.oio.OioBackupPayloadOutputStreamFactory;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurableBackupPayloadOutputStreamFactory implements BackupPayloadOutputStreamFactory
{
    private static final Logger log = LoggerFactory.getLogger(ConfigurableBackupPayloadOutputStreamFactory.class);

    /**
     * Final and set only in the constructor, so a later change to the setting does not affect an
     * existing instance.
     */
    private final BackupPayloadOutputStreamFactory delegate;

    public ConfigurableBackupPayloadOutputStreamFactory(StoragePlatformClient client,
                                                        BackupSession backupSession,
                                                        StringResource strRes,
                                                        ErrorManager errorManager,
                                                        SettingStore settings,
                                                        ProxySupplier proxySupplier)
    {
        // Normalising case and spaces means, for example, "Jetty " still matches the jetty
        // constant.
        String implName = new BackupPayloadConnectionImplementationSetting().getValue(settings).trim().toLowerCase();
        log.debug("Using {} implementation for backup payload transmission", implName);
        // Every case assigns delegate exactly once, as the final field requires.
        switch (implName)
        {
            case BackupPayloadConnectionImplementationSetting.JETTY_IMPL:
                delegate = new JettyBackupPayloadOutputStreamFactory(client, backupSession, strRes, errorManager);
                break;
            case BackupPayloadConnectionImplementationSetting.OIO_IMPL:
                log.info("Using alternate backup payload connection type");
                delegate = new OioBackupPayloadOutputStreamFactory(client, backupSession, proxySupplier, strRes, settings);
                break;
            // An unknown value falls back to Jetty instead of failing. It is logged only at debug
            // level, so a misspelt setting stays silent at info level.
            default:
                log.debug("Unknown backup payload connection implementation '" + implName + "', using default 'jetty'");
                delegate = new JettyBackupPayloadOutputStreamFactory(client, backupSession, strRes, errorManager);
                break;
        }
    }

    /**
     * The parameters go to the chosen delegate in the same order, and its exceptions propagate
     * unchanged.
     */
    @Override
    public OutputStream openPayloadOutput(BackupPayloadDescriptor payloadDescriptor,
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
                                          TelemetrySession telemetrySession) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
    {
        return delegate.openPayloadOutput(payloadDescriptor,
                transmissionWindowSize,
                smallFileThreshold,
                retryManager,
                forceFlush,
                activityNotification,
                cancellationToken,
                abortionToken,
                stopItemCallback,
                progressCallback,
                oioConnectionParameters,
                telemetrySession);
    }
}
