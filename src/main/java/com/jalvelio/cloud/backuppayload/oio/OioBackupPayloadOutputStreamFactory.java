package com.jalvelio.cloud.backuppayload.oio;

import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StopItemCallback;
import com.jalvelio.cloud.StoragePlatformClient;
import com.jalvelio.cloud.backuppayload.BackupPayloadOutputStreamFactory;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Supplier;

/**
 * OioBackupPayloadOutputStreamFactory is a Java IO-based BackupPayloadOutputStreamFactory.
 * <p>
 * The associated classes are:
 * <ul>
 * <li>{@link ConnectionManager} - This class manages the HTTP connection to the
 * storage server.</li>
 * <li>{@link HostAddressSelector} - This class selects an IP address from a pool of
 * resolved addresses.</li>
 * <li>{@link PayloadBuffer} - This class stores and manages bytes
 * written by a payload stream.</li>
 * <li>{@link TerminationChecker} - This class checks for termination criteria.</li>
 * <li>{@link RetryManager} - The class controls and records attempts at recovering
 * the HTTP connection.</li>
 * <li>{@link RelayThread} - This thread relays the buffered payload through the
 * connection manager.</li>
 * </ul>
 * 
 */

public class OioBackupPayloadOutputStreamFactory implements BackupPayloadOutputStreamFactory {

  private final StoragePlatformClient client;
  private final BackupSession backupSession;
  private final ProxySupplier proxySupplier;
  private final StringResource strRes;
  private final SettingStore settings;

  public OioBackupPayloadOutputStreamFactory(StoragePlatformClient client, BackupSession backupSession,
      ProxySupplier proxySupplier, StringResource strRes, SettingStore settings) {
    this.client = Preconditions.checkNotNull(client);
    this.backupSession = Preconditions.checkNotNull(backupSession);
    this.proxySupplier = proxySupplier;
    this.strRes = Preconditions.checkNotNull(strRes);
    this.settings = settings;
  }

  /**
   * The caller writes into the buffer through the returned stream while a relay thread started
   * here drains it to the server.
   */
  @Override
  public OutputStream openPayloadOutput(BackupPayloadDescriptor payloadDescriptor, int transmissionWindowSize,
      long smallFileThreshold, RetryManager retryManager, Supplier<Boolean> forceFlush,
      Runnable activityNotification, CancellationToken cancellationToken, AbortionToken abortionToken,
      StopItemCallback stopItemCallback, BackupProgressCallback progressCallback,
      OioConnectionParameters oioConnectionParameters, TelemetrySession telemetrySession)
          throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
    var storageServer = parseServerAddress(client.getHost());
    var terminationChecker = new TerminationChecker(strRes, payloadDescriptor, cancellationToken, abortionToken);
    var buffer = new PayloadBuffer(transmissionWindowSize);
    var connectionManager = new ConnectionManager(strRes, buffer, storageServer, proxySupplier, client.getUserAgent(),
        client.getConnectionTimeout(), payloadDescriptor, smallFileThreshold, backupSession, retryManager,
        terminationChecker, oioConnectionParameters, telemetrySession);
    // The caller's close waits until the relay thread invokes releasingClose through the callback
    // passed below, so close does not return before relaying ends.
    var output = new LatchedCloseOutputStream(buffer);
    var conn = new RelayThread(strRes, connectionManager, terminationChecker, cancellationToken, payloadDescriptor, stopItemCallback, progressCallback,
        buffer, output::releasingClose, terminationChecker);
    // The relay thread is started before the stream is returned, so it must already be able to
    // read from the buffer.
    conn.start();
    return output;
  }
  
  // Splits "host[:port]"; the port defaults to 443 when absent.
  private ConnectionManager.Server parseServerAddress(String hostAndPort) {
    // Only the first colon splits host and port, so an unbracketed IPv6 literal would be split
    // inside the address.
    var colon = hostAndPort.indexOf(':');
    final String host;
    final int port;
    if (colon >= 0) {
      host = hostAndPort.substring(0, colon);
      // A non-numeric port throws NumberFormatException, and an empty port after the colon also
      // throws.
      port = Integer.parseInt(hostAndPort.substring(colon + 1));
    }
    else {
      host = hostAndPort;
      // Default port 443 when no port is given.
      port = 443;
    }
    return new ConnectionManager.Server() {
      @Override
      public String host() {
        return host;
      }
      
      @Override
      public int port() {
        return port;
      }
    };
  }

}
