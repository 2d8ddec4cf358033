/*
 * Opens a streaming connection for one backup payload by sending an HTTP PATCH that asks the
 * storage server to upgrade to the payload protocol, and reopens it after failures. connect()
 * loops until it returns or throws. The first attempt uses the initial path. Each later attempt
 * uses up one unit of retry budget, waits the retry delay, asks the server for the resume status,
 * rewinds the payload buffer to that position and connects with a retry path. connectionCount and
 * hostAddress are shared state: createHttpClient sets hostAddress, and connect(String) then reads
 * it and hands it to the address selector.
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
import com.google.common.base.Preconditions;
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

/**
 * Manages low level connections to the storage server.
 */
class ConnectionManager
{
    private static final Logger log = LoggerFactory.getLogger( ConnectionManager.class );
    
    /** {@value} Backup payload protocol identifier. */
    private static final String PAYLOAD_PROTOCOL_V1 = "com.talrotro.tunnel.payload/1";

    private final StringResource              strRes;
    /**
     * Supplies its capacity as the PoolSize header, and is rewound with seek when a transfer
     * resumes.
     */
    private final PayloadBuffer payloadBuffer;
    private final Server                      storageServer;
    private final ProxySupplier proxySupplier;
    private final String                      userAgent;
    /**
     * Used as both the connect and read timeout of each new client, until a successful upgrade
     * switches the read timeout.
     */
    private final long connectionTimeoutInMillis;

    private final BackupPayloadDescriptor payloadDescriptor;
    /**
     * Sent unchanged as the smallFileThreshold query parameter on every path.
     */
    private final long smallFileThreshold;

    private final BackupSession session;

    /**
     * Its tracker limits the number of retries, and its delay sets the wait before each retry.
     */
    private final RetryManager retryManager;

    /**
     * Consulted at the top of each connect loop iteration, before the first attempt as well as
     * before retries.
     */
    private final TerminationChecker          terminationChecker;
    private final OioConnectionParameters  connectionParameters;
    private final TelemetrySession telemetrySession;

    /**
     * Resolves the server host on every attempt and is given the address that produced a
     * successful upgrade.
     */
    private final HostAddressSelector addressSelector;
    /**
     * Built once in the constructor and shared by every client created across retries.
     */
    private final SSLContext sslContext;
    private final SSLParameters sslParameters;

    /**
     * The address resolved by the most recent createHttpClient call; connect(String) and
     * createProxiedHttpClient read it afterwards.
     */
    private HostAddress hostAddress;
    /**
     * Counts connect loop iterations across all calls, because the finally block increments it
     * even after a successful return; only a value of zero selects the initial path.
     */
    private int connectionCount;

    /**
     * checkNotNull rejects a null for most collaborators with NullPointerException. The TLS
     * context is created here, so key store or TLS setup failures surface from the constructor as
     * its declared checked exceptions.
     */
    ConnectionManager
    (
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
    ) throws NoSuchAlgorithmException,
             KeyStoreException,
             KeyManagementException
    {
        this.addressSelector = new HostAddressSelector();
        this.strRes = Preconditions.checkNotNull( strRes );
        this.payloadBuffer = Preconditions.checkNotNull( payloadBuffer );
        this.storageServer = Preconditions.checkNotNull( storageServer );
        this.proxySupplier = proxySupplier;
        this.userAgent = Preconditions.checkNotNull( userAgent );
        this.connectionTimeoutInMillis = connectionTimeoutInMillis;

        this.payloadDescriptor = Preconditions.checkNotNull( payloadDescriptor );
        this.smallFileThreshold = smallFileThreshold;

        this.session = Preconditions.checkNotNull( session );

        this.retryManager = Preconditions.checkNotNull( retryManager );

        this.terminationChecker = Preconditions.checkNotNull( terminationChecker );
        this.connectionParameters = Preconditions.checkNotNull( connectionParameters );
        this.telemetrySession = telemetrySession;

        this.sslContext = createSSLContext();
        this.sslParameters = new SSLParameters();
    }

    /**
     * Builds a TLS context whose key and trust managers both come from the key store returned by
     * KeyStoreUtils.initKeyStore, seeded with a new SecureRandom.
     */
    private SSLContext createSSLContext() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
    {
        KeyStore keyStore = KeyStoreUtils.initKeyStore();

        SSLContext c = SSLContext.getInstance( "TLS" );

        c.init( KeyStoreUtils.getKeyManagers( keyStore ), KeyStoreUtils.getTrustManagers( keyStore ), new SecureRandom() );
        return c;
    }
    
    /**
     * Returns only once an upgrade succeeds. A locked account, a refused connection and other I/O
     * failures are logged and the loop runs again, and each new pass spends retry budget. The loop
     * ends with an exception when the budget runs out, when the termination check fires, when the
     * resume position cannot be reached, or when the thread is interrupted.
     */
    Connection connect()
        throws BackupPayloadRetriesExceededException,
               PayloadFailedException,
               BackupPayloadCancelledException,
               BackupPayloadAbortedException
    {
        while( true )
        {
            terminationChecker.checkTermination();
            try
            {
                // On the first attempt the transfer starts from the beginning, so there is no
                // retry check, no delay and no status query.
                if( connectionCount == 0 )
                {
                    log.info
                    (
                        strRes.format
                        (
                            "sending.backup.payload.for.index",
                            payloadDescriptor.getName()
                        )
                    );
                    return( connect( getInitialPath() ) );
                }
                // Throws once the retry budget is used up; the first catch clause rethrows that
                // exception so the loop stops.
                checkRetryCount();
                // An interruption during this wait comes out as an InterruptedIOException and
                // reaches the IOException handler below.
                delayForConnectionRetry();
                
                final BackupPayloadStatus status = getBackupPayloadStatus();
                
                // A null status means the status request failed. The continue still runs the
                // finally block and costs another retry on the next pass.
                if( null == status )
                {
                    // current status could not be determined so retry.
                    continue;
                }
                log.info
                (
                    strRes.format
                    (
                        "resume.sending.backup.payload.for.index",
                        payloadDescriptor.getName()
                    )
                );
                
                final long resumePosition = status.getPayloadPosition();
                
                log.debug
                (
                    "Resuming backup payload for index {} with id {}, resuming at {}", 
                    payloadDescriptor.getName(),
                    payloadDescriptor.getMountId(),
                    resumePosition
                );
                try
                {
                    // seek returns the buffer's previous position. For example, a previous
                    // position of 1,000,000 and a resume position of 900,000 logs 100,000 rewound
                    // bytes.
                    final long prevPosition = payloadBuffer.seek( resumePosition );
                    
                    log.debug
                    (
                        "Rewound payload buffer {} bytes", 
                        prevPosition - resumePosition
                    );
                }
                catch( IllegalArgumentException ex )
                {
                    // An IllegalArgumentException from seek means the buffer cannot reach the
                    // server's position, so it becomes a PayloadFailedException naming the
                    // payload.
                    throw new PayloadFailedException
                    (
                        MessageFormat.format
                        (
                            strRes.getString
                            (
                                "failed.to.resume.backup.data.for.index.0"
                            ),
                            payloadDescriptor.getName()
                        ),
                        ex
                    );
                }
                // The retry path carries the server's item and payload positions, so the data sent
                // from here matches the rewound buffer.
                return( connect( getRetryPath( status ) ) );
            }
            catch( BackupPayloadRetriesExceededException ex )
            {
                // Caught and rethrown before the broader handlers so that running out of retries
                // ends the loop instead of being logged and retried.
                throw ex;
            }
            catch( AccountLockedException ex )
            {
                // A locked account is logged and retried, subject to the retry budget and delay.
                log.warn
                (
                    strRes.format
                    (
                        "failed.to.send.backup.payload.for.index.the.backup.account.is.locked.on.the.storage.platform",
                        payloadDescriptor.getName()
                    )
                );
            }
            catch( ConnectException ex )
            {
                // Must come before the IOException handler, because ConnectException is a subclass
                // of IOException.
                log.warn
                (
                    strRes.format
                    (
                        "cannot.connect.to.storage.platform.0.1",
                        storageServer.host(),
                        storageServer.port()
                    ),
                    ex
                );
            }
            catch( IOException ex )
            {
                // A socket timeout is retried; a cancel or abort is left to the termination check.
                if( ex instanceof InterruptedIOException && !( ex instanceof SocketTimeoutException )
                    && !( ex instanceof BackupPayloadCancelledException ) && !( ex instanceof BackupPayloadAbortedException ) )
                {
                    // Restores the thread's interrupt flag before failing, so callers can still
                    // observe the interruption.
                    Thread.currentThread().interrupt();
                    throw new PayloadFailedException
                    (
                        "Interrupted while sending backup payload for index " + payloadDescriptor.getName(),
                        ex
                    );
                }
                // Any other I/O failure, including a malformed session URL or an unresolved host,
                // is logged and the loop tries again.
                log.warn
                (
                    strRes.format
                    (
                        "failed.to.send.backup.payload.for.index.due.to.an.error.on.the.storage.platform",
                        payloadDescriptor.getName()
                    ),
                    ex
                );
            }
            finally
            {
                // Runs on every exit from the try block, including a successful return, so a later
                // connect() call always takes the retry path.
                connectionCount += 1;
            }
        }
    }

	OioConnectionParameters getConnectionParameters() 
	{
		return connectionParameters;
	}

    /**
     * Creates a fresh client and sends a PATCH carrying User-Agent and PoolSize headers,
     * requesting an upgrade to the payload protocol. A LOCKED status becomes
     * AccountLockedException. Any other failure becomes an IOException with the status code, the
     * reason and the response body fetched with a 1024 limit.
     */
    private Connection connect( String path ) throws IOException, AccountLockedException
    {
        final HttpClient client = createHttpClient();
        
        // connect to the storage platform and use the upgrade header in order to request a socket channel.
        HttpRequest request = client.patch( path )
            .addHeader( HttpHeader.USER_AGENT, userAgent )
            .addHeader( "PoolSize", Integer.toString( payloadBuffer.getStatus().capacity() ) );
            
        final UpgradeResponse upgrade = request.submitUpgrade( PAYLOAD_PROTOCOL_V1 );
        
        if( !upgrade.isSuccessful() )
        {
            if( upgrade.getStatus().getStatus() == HttpStatus.LOCKED )
            {
                throw new AccountLockedException( HttpStatus.LOCKED.getCode(), strRes );
            }
            throw new IOException
            ( 
                String.format
                (
                    "Payload patch failed [%03d %s] %s",
                    upgrade.getStatus().getStatusCode(),
                    upgrade.getStatus().getReason(),
                    upgrade.getBodyString( 1024 )
                )
            );
        }
        // Reached only after a successful upgrade, so the selector is given the address that
        // actually worked.
        addressSelector.select( hostAddress );
        // Replaces the connection-time read timeout with the configured socket read timeout for
        // the upgraded stream.
        client.setReadTimeout( connectionParameters.getSocketReadTimeoutMs(), TimeUnit.MILLISECONDS );
        
        // The successful upgrade response is itself returned as the Connection.
        return( upgrade );
    }

    /**
     * Creates a HTTP client based upon the current local network environment.
     *
     * @return HTTP client implementation.
     * @throws IOException if a host address resolution error occurs.
     */
    private HttpClient createHttpClient() throws IOException
    {
        // A new factory is built on every attempt and is configured with the shared TLS context
        // and parameters.
        final HttpClientFactory clientFactory = HttpClientFactory.createDefault( sslContext, sslParameters );
        
        clientFactory.setConnectTimeout( connectionTimeoutInMillis, TimeUnit.MILLISECONDS );
        clientFactory.setReadTimeout( connectionTimeoutInMillis, TimeUnit.MILLISECONDS );
        
        // Resolves the host again on every attempt and records the result in hostAddress as a side
        // effect.
        hostAddress = addressSelector.resolve( storageServer.host() );
        
        final Optional<ProxySupplier.Proxy> optProxy = proxySupplier.getProxy( hostAddress, storageServer.port() );
        
        if( optProxy.isPresent() )
        {
            ProxySupplier.Proxy proxy = optProxy.get();
            log.debug
            (
                "Using proxy {} to connect to {}:{}", 
                proxy,
                hostAddress,
                storageServer.port()
            );
            // Only HTTP proxies are used. For any other protocol a warning is logged and the break
            // falls through to a direct connection.
            switch( proxy.protocol() )
            {
                case HTTP:
                    return( createProxiedHttpClient( clientFactory, proxy ) );
                default: 
                    log.warn
                    (
                        strRes.format
                        (
                            "proxy.protocol.0.not.supported", 
                            proxy.protocol().name()
                        )
                    );
                    break;
            }
        }
        else
        {
            log.debug
            (
                "Connecting directly to {}:{}", 
                hostAddress,
                storageServer.port()
            );
        }
        // A direct connection needs the resolved IP string. If there is none, an
        // UnknownHostException with the host name is thrown, which the connect loop treats as a
        // retryable I/O failure.
        final String ssIpAddress = 
            hostAddress
                .getAddressString()
                .orElseThrow( () -> new UnknownHostException( hostAddress.getHostname() ) );
        return( clientFactory.create( ssIpAddress, storageServer.port() ) );
    }
    
    /**
     * Builds a client through the proxy, targeting the server by host name rather than by resolved
     * IP. The credentials are null when the proxy has none.
     */
    private HttpClient createProxiedHttpClient( HttpClientFactory clientFactory, ProxySupplier.Proxy proxy )
        throws IOException
    {
        Credentials cred = null;
        
        if( proxy.credentials().isPresent() )
        {
            final ProxySupplier.Credentials pc = proxy.credentials().get();
            
            // Adapter that asks the proxy credentials for the user name and password each time
            // they are needed.
            cred  = new Credentials()
            {
                @Override
                public String username()
                {
                    return( pc.username() );
                }

                @Override
                public char[] password()
                {
                    return( pc.password() );
                }
            };
        }
        return
            clientFactory.create
            (
                proxy.hosts(),
                proxy.port(),
                cred,
                hostAddress.getHostname(),
                storageServer.port()
            );
    }

    /**
     * Constructs the payload end-point path used for the initial connection.
     *
     * @return initial path, relative to the payload end-point.
     * @throws IOException if the session URL cannot be parsed.
     *
     * @producer
     */
    private String getInitialPath() throws IOException
    {
        try
        {
            // Only the path part of the session's entity location is kept. For example, a location
            // whose path is /a/b yields /a/b/<mountId>/files?session=...
            final URL url = new URL( session.getEntityLocation() );
            
            return
            (
                url.getPath() + "/" +
                    payloadDescriptor.getMountId().toString() + "/files" +
                    "?session=" + session.getSessionId() +
                    "&smallFileThreshold=" + smallFileThreshold +
                    "&payloadIndex=" + ( payloadDescriptor.getIndex() + 1 ) +
                    "&payloadCount=" + payloadDescriptor.getCount()
            );
        }
        catch( MalformedURLException ex )
        {
            log.debug( "Could not parse session URL", ex );
            // Rethrown as IOException so that a bad session URL is handled by connect like any
            // other I/O failure.
            throw new IOException( "Could not parse session URL", ex );
        }
    }

    /**
     * Constructs a retry path descriptor, using the specified payload status object, as the payload end-point URI.
     *
     * @param status recovery status.
     *
     * @return recovery path, relative to the payload end-point.
     * @throws IOException if the resulting path cannot be constructed.
     *
     * @producer
     */
    private String getRetryPath( BackupPayloadStatus status ) throws IOException
    {
        // Extends the initial path with the item id, the item position and the payload position
        // from the server status.
        return
        (
            getInitialPath() + "&itemId=" + status.getItemId() +
                "&itemPosition=" + status.getItemPosition() +
                "&payloadPosition=" + status.getPayloadPosition()
        );
    }

    private void checkRetryCount() throws BackupPayloadRetriesExceededException
    {
        // A false result from acquire means the tracker has no retries left.
        if( !retryManager.getTracker().acquire() )
        {
            throw new BackupPayloadRetriesExceededException
            (
                payloadDescriptor.getName(),
                strRes
            );
        }
    }

    private void delayForConnectionRetry() throws InterruptedIOException
    {
        final RetryTracker tracker = retryManager.getTracker();
        final RetryManager.RetryDelay retryDelay = retryManager.getDelay();
        
        // The log message differs when the server asked for the delay. It reports the delay in
        // seconds together with the retry count and total.
        log.info
        (
            strRes.format
            (
                retryDelay.isServerRequestedDelay() ?
                    "resume.sending.payload.for.index.in.seconds.as.requested.by.server" :
                    "resume.sending.payload.for.index.in.seconds",
                payloadDescriptor.getName(),
                retryDelay.getDelay( TimeUnit.SECONDS ),
                tracker.getRetryCount(),
                tracker.getRetryTotal()
            )
        );
        retryDelay.delay();
    }

    /**
     * Returns the server's status, or null when the request fails with an I/O or storage platform
     * error. connect treats null as a reason to retry.
     */
    private BackupPayloadStatus getBackupPayloadStatus() throws InterruptedIOException
    {
        try
        {
            log.info
            (
                strRes.format
                (
                    "requesting.backup.payload.resume.position.for.index",
                    payloadDescriptor.getName()
                )
            );
            return
                session.getStatus( payloadDescriptor.getMountId(), telemetrySession );
        }
        catch( InterruptedIOException ex )
        {
            // Rethrown so an interruption stops the connect loop instead of being logged as an
            // ordinary failure.
            throw ex;
        }
        catch( IOException | StoragePlatformException ex )
        {
            log.warn
            (
                strRes.format
                (
                    "failed.to.get.backup.payload.resume.position.for.index",
                    payloadDescriptor.getName()
                ),
                ex
            );
        }
        return( null );
    }

    /**
     * Details and location of the recipient storage platform where this payload is stored.
     */
    public interface Server
    {
        /**
         * Returns the recipient host name.
         *
         * @return the host name.
         */
        String host();

        /**
         * Returns the recipient port number.
         *
         * @return the port number.
         */
        int port();
    }

}
