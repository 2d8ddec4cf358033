/*
 * Opens an upgraded HTTP PATCH connection to a storage server for sending one backup payload, and
 * retries after failures until the retry budget runs out. connect() loops over attempts. The first
 * attempt uses a path built from the session's entity location. Each later attempt takes a retry,
 * waits, asks the session for the resume status, seeks the payload buffer back to that position
 * and reconnects with a path carrying the positions. Every attempt builds a new HTTP client, plain
 * or TLS, directly or through an HTTP proxy; createHttpClient sets hostAddress, which the rest of
 * that attempt then reads.
 */
package com.jalvelio.cloud.backuppayload.oio;

import com.jalvelio.cloud.AccountLockedException;
import com.jalvelio.cloud.BackupPayloadAbortedException;
import com.jalvelio.cloud.BackupPayloadCancelledException;
import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.BackupPayloadRetriesExceededException;
import com.jalvelio.cloud.BackupPayloadStatus;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryTracker;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.backuppayload.oio.httpclient.Connection;
import com.jalvelio.cloud.backuppayload.oio.httpclient.Credentials;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpClient;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpClientFactory;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpHeader;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpRequest;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpStatus;
import com.jalvelio.cloud.backuppayload.oio.httpclient.UpgradeResponse;
import com.jalvelio.common.StringResource;
import com.jalvelio.shared.utils.KeyStoreUtils;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

class ConnectionManager
{
 private static final Logger log = LoggerFactory.getLogger( ConnectionManager.class );

 /**
  * Protocol token offered in the upgrade request; a successful upgrade switches the PATCH
  * connection to it.
  */
 private static final String PAYLOAD_PROTOCOL_V1 = "com.talrotro.tunnel.payload/1";

 private final StringResource strRes;
 private final PayloadBuffer payloadBuffer;
 private final Server storageServer;
 private final ProxySupplier proxySupplier;
 private final String userAgent;
 private final long connectionTimeoutInMillis;
 private final BackupPayloadDescriptor payloadDescriptor;
 private final long smallFileThreshold;
 private final BackupSession session;
 private final RetryManager retryManager;
 private final TerminationChecker terminationChecker;
 private final OioConnectionParameters connectionParameters;
 private final TelemetrySession telemetrySession;
 /**
  * Kept across attempts: resolve supplies each attempt's address, and select is given that address
  * only after an upgrade succeeds.
  */
 private final HostAddressSelector addressSelector = new HostAddressSelector();
 private final SSLContext sslContext;
 private final SSLParameters sslParameters;
 /**
  * Overwritten by createHttpClient on every attempt, so the proxy and select steps always see the
  * address of the current attempt.
  */
 private HostAddress hostAddress;
 /**
  * Counts every pass of the connect loop, failed or not; zero means no attempt yet, so the first
  * try sends the initial path without using a retry.
  */
 private int connectionCount;

 ConnectionManager(
  StringResource strRes,
  PayloadBuffer payloadBuffer,
  Server storageServer,
  ProxySupplier proxySupplier,
  String userAgent,
  long connectionTimeoutInMillis,
  BackupPayloadDescriptor payloadDescriptor,
  long smallFileThreshold,
  BackupSession session,
  RetryManager retryManager,
  TerminationChecker terminationChecker,
  OioConnectionParameters connectionParameters,
  TelemetrySession telemetrySession
 ) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
 {
  this.strRes = checkNotNull(strRes);
  this.payloadBuffer = checkNotNull(payloadBuffer);
  this.storageServer = checkNotNull(storageServer);
  this.proxySupplier = proxySupplier;
  this.userAgent = checkNotNull(userAgent);
  this.connectionTimeoutInMillis = connectionTimeoutInMillis;
  this.payloadDescriptor = checkNotNull(payloadDescriptor);
  this.smallFileThreshold = smallFileThreshold;
  this.session = checkNotNull(session);
  this.retryManager = checkNotNull(retryManager);
  this.terminationChecker = checkNotNull(terminationChecker);
  this.connectionParameters = checkNotNull(connectionParameters);
  this.telemetrySession = telemetrySession;
  // Built once and shared by every TLS client; keystore or TLS setup problems make the constructor
  // fail rather than a later attempt.
  this.sslContext = createSSLContext();
  this.sslParameters = new SSLParameters();
 }

 /**
  * Key managers and trust managers both come from the same keystore returned by initKeyStore.
  */
 private SSLContext createSSLContext() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
 {
  KeyStore keyStore = KeyStoreUtils.initKeyStore();
  SSLContext c = SSLContext.getInstance( "TLS" );
  c.init(
   KeyStoreUtils.getKeyManagers( keyStore ),
   KeyStoreUtils.getTrustManagers( keyStore ),
   new SecureRandom()
  );
  return c;
 }

 /**
  * Returns the first connection whose upgrade succeeds. Account lock, refused connect and most I/O
  * errors are logged and retried. An exhausted retry budget, a failed buffer seek or a thread
  * interrupt ends the loop with an exception. Cancel and abort come from the termination check at
  * the top of each pass.
  */
 Connection connect() throws BackupPayloadRetriesExceededException, PayloadFailedException, BackupPayloadCancelledException, BackupPayloadAbortedException
 {
  while( true )
  {
   terminationChecker.checkTermination();

   try
   {
    if( connectionCount == 0 )
    {
     log.info( strRes.format( "sending.backup.payload.for.index", new Object[]{ payloadDescriptor.getName() } ) );
     return connect( getInitialPath() );
    }
    else
    {
     // The retry is taken before the delay, so an exhausted budget throws at once instead of
     // waiting first.
     checkRetryCount();
     delayForConnectionRetry();
     BackupPayloadStatus status = getBackupPayloadStatus();
     // A null status means the status request failed; continue still runs the finally block and
     // the next pass takes another retry.
     if( null == status ) continue;

     log.info( strRes.format( "resume.sending.backup.payload.for.index", new Object[]{ payloadDescriptor.getName() } ) );
     long resumePosition = status.getPayloadPosition();
     log.debug( "Resuming backup payload for index {} with id {}, resuming at {}", payloadDescriptor.getName(), payloadDescriptor.getMountId(), resumePosition );

     try
     {
      // Rewinds the buffer so data after the server's last confirmed position is sent again; a
      // position the buffer can't reach cannot be retried.
      long prevPosition = payloadBuffer.seek( resumePosition );
      log.debug( "Rewound payload buffer {} bytes", prevPosition, resumePosition );
     }
     catch( IllegalArgumentException ex )
     {
      throw new PayloadFailedException( MessageFormat.format( strRes.getString( "failed.to.resume.backup.data.for.index.0" ), payloadDescriptor.getName() ), ex );
     }

     return connect( getRetryPath( status ) );
    }
   }
   catch( BackupPayloadRetriesExceededException ex )
   {
    throw ex;
   }
   catch( AccountLockedException ex )
   {
    log.warn( strRes.format( "failed.to.send.backup.payload.for.index.the.backup.account.is.locked.on.the.storage.platform", new Object[]{ payloadDescriptor.getName() } ) );
   }
   catch( ConnectException ex )
   {
    log.warn( strRes.format( "cannot.connect.to.storage.platform.0.1", new Object[]{ storageServer.host(), storageServer.port() } ), ex );
   }
   catch( IOException ex )
   {
    // A socket timeout is retried; a cancel or abort is left to the termination check.
    if( ex instanceof InterruptedIOException && !( ex instanceof SocketTimeoutException )
     && !( ex instanceof BackupPayloadCancelledException ) && !( ex instanceof BackupPayloadAbortedException ) )
    {
     // Sets the interrupt flag again so code above still sees the interrupt after this exception.
     Thread.currentThread().interrupt();
     throw new PayloadFailedException( "Interrupted while sending backup payload for index " + payloadDescriptor.getName(), ex );
    }
    log.warn( strRes.format( "failed.to.send.backup.payload.for.index.due.to.an.error.on.the.storage.platform", new Object[]{ payloadDescriptor.getName() } ), ex );
   }
   finally
   {
    // Runs on success as well, so a later call to connect() would take the resume path.
    connectionCount++;
   }
  }
 }

 OioConnectionParameters getConnectionParameters()
 {
  return connectionParameters;
 }

 /**
  * Creates a fresh client per attempt and sends the PATCH with the upgrade. Any reply that is not
  * a successful upgrade throws: 423 as AccountLockedException, anything else as an IOException
  * holding the status code, reason and part of the body.
  */
 private Connection connect( String path ) throws IOException, AccountLockedException
 {
  HttpClient client = createHttpClient();
  HttpRequest request = client.patch( path )
   .addHeader( HttpHeader.USER_AGENT, userAgent )
   .addHeader( "PoolSize", Integer.toString( payloadBuffer.getStatus().capacity() ) );
  UpgradeResponse upgrade = request.submitUpgrade( PAYLOAD_PROTOCOL_V1 );

  if( !upgrade.isSuccessful() )
  {
   if( upgrade.getStatus().getStatus() == HttpStatus.LOCKED )
    throw new AccountLockedException( HttpStatus.LOCKED.getCode(), strRes );
   else
    throw new IOException( String.format( "Payload patch failed [%03d %s] %s", upgrade.getStatus().getStatusCode(), upgrade.getStatus().getReason(), upgrade.getBodyString( 1024 ) ) );
  }

  addressSelector.select( hostAddress );
  // The factory gave the client the connection timeout for reads too; after the upgrade, reads
  // switch to the configured socket read timeout.
  client.setReadTimeout( connectionParameters.getSocketReadTimeoutMs(), TimeUnit.MILLISECONDS );
  return upgrade;
 }

 /**
  * Sets both factory timeouts to the connection timeout, resolves the host, then asks the proxy
  * supplier about that address and port.
  */
 private HttpClient createHttpClient() throws IOException
 {
  HttpClientFactory factory = getHttpClientFactory();
  factory.setConnectTimeout( connectionTimeoutInMillis, TimeUnit.MILLISECONDS );
  factory.setReadTimeout( connectionTimeoutInMillis, TimeUnit.MILLISECONDS );

  hostAddress = addressSelector.resolve( storageServer.host() );

  Optional<ProxySupplier.Proxy> optProxy = proxySupplier.getProxy( hostAddress, storageServer.port() );
  if( optProxy.isPresent() )
  {
   ProxySupplier.Proxy proxy = optProxy.get();
   log.debug( "Using proxy {} to connect to {}:{}", proxy, hostAddress, storageServer.port() );

   // Only HTTP proxies are used; for any other protocol a warning is logged and the switch falls
   // through to the direct connection below.
   switch( proxy.protocol() )
   {
    case HTTP:
     return createProxiedHttpClient( factory, proxy );
    default:
     log.warn( strRes.format( "proxy.protocol.0.not.supported", new Object[]{ proxy.protocol().name() } ) );
   }
  }
  else
   log.debug( "Connecting directly to {}:{}", hostAddress, storageServer.port() );

  // A direct connection uses the resolved address string; with no address an UnknownHostException
  // is thrown, and connect() retries it as an IOException.
  String ssIpAddress = hostAddress.getAddressString().
   orElseThrow( () -> new UnknownHostException( hostAddress.getHostname() ) );
  return factory.create( ssIpAddress, storageServer.port() );
 }

 private HttpClientFactory getHttpClientFactory()
 {
  if( storageServer.tls() )
  {
   log.debug( "Using HTTPS client" );
   return HttpClientFactory.createDefault( sslContext, sslParameters );
  }

  log.debug( "Using HTTP client" );
  return HttpClientFactory.createDefault();
 }

 /**
  * Hands the proxy the host name rather than the resolved address, and wraps the supplier's
  * credentials; cred is null when the proxy has none.
  */
 private HttpClient createProxiedHttpClient( HttpClientFactory factory, ProxySupplier.Proxy proxy ) throws IOException
 {
  final Credentials cred;

  if( proxy.credentials().isPresent() )
  {
   final ProxySupplier.Credentials pc = proxy.credentials().get();
   cred = new Credentials()
   {
    @Override
    public String username()
    {
     return pc.username();
    }

    @Override
    public char[] password()
    {
     return pc.password();
    }
   };
  }
  else
   cred = null;

  return factory.create( proxy.hosts(), proxy.port(), cred, hostAddress.getHostname(), storageServer.port() );
 }

 private String getInitialPath() throws IOException
 {
  try
  {
   URL url = new URL( session.getEntityLocation() );
   return url.getPath() + "/" + payloadDescriptor.getMountId().toString()
    + "/files?session=" + session.getSessionId()
    + "&smallFileThreshold=" + Long.toString( smallFileThreshold )
    + "&payloadIndex=" + ( payloadDescriptor.getIndex() + 1 )
    + "&payloadCount=" + payloadDescriptor.getCount();
  }
  catch( MalformedURLException ex )
  {
   log.debug( "Could not parse session URL", ex );
   // Wrapped as IOException, so connect() logs a bad session URL and retries it like a network
   // failure.
   throw new IOException( "Could not parse session URL", ex );
  }
 }

 /**
  * Adds the item id, item position and payload position from the server's status, so the server
  * resumes where the rewound buffer starts.
  */
 private String getRetryPath( BackupPayloadStatus status ) throws IOException
 {
  return getInitialPath()
   + "&itemId=" + status.getItemId()
   + "&itemPosition=" + status.getItemPosition()
   + "&payloadPosition=" + status.getPayloadPosition();
 }

 /**
  * acquire returning false means no retries are left.
  */
 private void checkRetryCount() throws BackupPayloadRetriesExceededException
 {
  if( !retryManager.getTracker().acquire() ) throw new BackupPayloadRetriesExceededException( payloadDescriptor.getName(), strRes );
 }

 /**
  * Logs the delay in whole seconds and the retry count out of the total, then blocks in
  * retryManager.delay(), which may throw InterruptedIOException.
  */
 private void delayForConnectionRetry() throws InterruptedIOException
 {
  RetryTracker tracker = retryManager.getTracker();

  log.info( strRes.format( "resume.sending.payload.for.index.in.seconds", new Object[]{
   payloadDescriptor.getName(),
   TimeUnit.MILLISECONDS.toSeconds( retryManager.getRetryDelayInMillis() ),
   tracker.getRetryCount(),
   tracker.getRetryTotal()
  } ) );

  retryManager.delay();
 }

 /**
  * Interrupts propagate. Other I/O or platform failures are logged and give null, which makes
  * connect() try again.
  */
 private BackupPayloadStatus getBackupPayloadStatus() throws InterruptedIOException
 {
  try
  {
   log.info( strRes.format( "requesting.backup.payload.resume.position.for.index", new Object[]{ payloadDescriptor.getName() } ) );
   return session.getStatus( payloadDescriptor.getMountId(), telemetrySession );
  }
  catch( InterruptedIOException ex )
  {
   throw ex;
  }
  catch( IOException | StoragePlatformException ex )
  {
   log.warn( strRes.format( "failed.to.get.backup.payload.resume.position.for.index", new Object[]{ payloadDescriptor.getName() } ), ex );
   return null;
  }
 }

 /**
  * tls() decides between the HTTPS client factory with the shared SSL context and the plain HTTP
  * factory; host() is resolved again on every attempt.
  */
 public interface Server
 {
  String host();

  int port();

  boolean tls();
 }
}
