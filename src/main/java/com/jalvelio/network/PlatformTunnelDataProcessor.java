/*
 * Relays HTTP traffic from one platform tunnel connection to the local web server. run() blocks on
 * the SSL provider's selector and calls processInput for each ready key, and the provider hands
 * received data back to onDataReceive. Until the connection is activated, each buffer's first byte
 * is a control code; 0x01 activates it, and from then on every buffer goes to processIncomingData.
 * That method collects the first HTTP header, checks its Authorization and User-Agent lines, and
 * then streams the data through writeToLocal, or it answers with an empty HTTP error response. The
 * worker's ready count goes up when run starts and comes down once, either on activation or in
 * close.
 */
package com.jalvelio.network;

import com.jalvelio.common.format.HexFormat;
import com.jalvelio.common.tunnel.TunnelConnectionRegistry;
import com.jalvelio.dto.remote.ClientValidationResponse;
import com.jalvelio.network.ssl.SSLProvider;
import com.jalvelio.network.ssl.SSLResponseProcessor;
import com.jalvelio.network.ssl.TraceUtils;
import com.jalvelio.shared.utils.HttpUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * This processes incoming command IO on a platform tunnel connection.
 * <p>
 * This is the main driver of all IO writes and reads to the platform SSL connection.
 * </p>
 */
public class PlatformTunnelDataProcessor implements Runnable, SSLResponseProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformTunnelDataProcessor.class);

    /**
     * Set by close and by the 0x02 command; the run loop checks it only after each select returns.
     */
    private final AtomicBoolean isClosing = new AtomicBoolean(false);             // is the connection closing
    /**
     * Stays true until one header passes validation; after that, later data on this connection is
     * forwarded without further checks.
     */
    private final AtomicBoolean shouldValidateIncomingRequest = new AtomicBoolean(true);
    /**
     * False while waiting for a control byte; set on 0x01. It also tells close whether the ready
     * count still needs decrementing.
     */
    private final AtomicBoolean startProcessIncoming = new AtomicBoolean(false);
    private final int connectionNumber;
    private final SSLProvider sslProvider;
    private final PlatformTunnelContext context;
    private final PlatformTunnelWorker platformTunnelWorker;
    /**
     * Shared with the creator and set to the current time on every receive, so it records when
     * data last arrived.
     */
    private final AtomicLong ioTimestamp;
    private final LocalWebConnectionManager localWebConnectionManager;

    /**
     * Replaced after a failed validation, so the next request's header is collected from an empty
     * buffer.
     */
    private HeaderInspector headerInspector = new HeaderInspector();

    /**
     * Registers this object as the provider's response processor so that received data is
     * delivered to onDataReceive.
     */
    PlatformTunnelDataProcessor(int connectionNumber, SSLProvider sslProvider, PlatformTunnelContext context, PlatformTunnelWorker platformTunnelWorker, TunnelConnectionRegistry.Registrar connectionRegistry, AtomicLong ioTimestamp) {
        this.connectionNumber = connectionNumber;
        this.sslProvider = sslProvider;
        this.ioTimestamp = ioTimestamp;
        this.sslProvider.setResponseProcessor(this);
        this.context = context;
        this.platformTunnelWorker = platformTunnelWorker;
        this.localWebConnectionManager = new LocalWebConnectionManager(connectionNumber, sslProvider, context.getLocalWebServerAddress(), connectionRegistry);
    }

    @Override
    public void run() {
        boolean shouldRestartConnection = false;
        //
        // increment the counter before entering the loop.  This will mean that the connection
        //  is ready for as long as the worker is blocked inside the select method
        //
        platformTunnelWorker.incrementReadyConnections();
        // The selector comes from the provider's read key, and the try-with-resources closes it
        // when the loop exits by any path.
        try (Selector selector=sslProvider.getReadKey().selector()) {
            while (!Thread.currentThread().isInterrupted() && !isClosing.get()) {
                //
                // we block until there is some input to process
                //
                var capturedException=new AtomicReference<Exception>();
                selector.select(selectedKey -> {
                    Preconditions.checkState(selectedKey.isValid(), "invalid selection key");
                    try {
                        sslProvider.processInput();
                    } catch (Exception ex) {
                        // The first exception is kept and any later one from the same select is
                        // attached to it as suppressed.
                        capturedException.accumulateAndGet(ex,(oldEx,newEx)->{
                            if (oldEx!=null) {
                                oldEx.addSuppressed(newEx);
                                return oldEx;
                            }
                            return newEx;
                        });
                    }
                });
                var ex=capturedException.get();
                if (ex!=null) {
                    // Rethrowing leaves the loop through the catch blocks below, and all except
                    // ClosedSelectorException lead to a restart.
                    throw ex;
                }
            }
        }
        catch (ClosedSelectorException ex) {
            LOGGER.debug("Remote connection {} closed",connectionNumber);
        }
        catch (IOException ex) {
            LOGGER.debug("Remote connection {} closed possibly due to timeout",connectionNumber,ex);
            shouldRestartConnection=true;
        }
        catch (Exception ex) {
            LOGGER.debug("Remote connection {} closed unexpectedly",connectionNumber,ex);
            shouldRestartConnection=true;
        }
        finally {
            LOGGER.trace("conn={} selector closing", connectionNumber);
            // close runs before any restart, so this connection's resources and ready count are
            // settled first.
            close();
            if (shouldRestartConnection) {
                platformTunnelWorker.restart();
            }
        }
    }

    private void close() {
        // Once 0x01 has been handled, onDataReceive has already decremented the count, so this
        // guard stops a second decrement.
        if (!startProcessIncoming.get()) {
            platformTunnelWorker.decrementReadyConnections();
        }
        LOGGER.debug("Closing remote tunnel connection {}", connectionNumber);

        // Setting the flag here makes the run loop stop after the current select.
        isClosing.set(true);

        localWebConnectionManager.shutdown();
        if (sslProvider != null) {
            sslProvider.close();
        }
    }

    @Override
    public void onDataReceive(ByteBuffer buffer) {
        ioTimestamp.set(System.currentTimeMillis());
        // An activated connection treats every buffer as request data and never reads control
        // codes again.
        if (startProcessIncoming.get()) {
            processIncomingData(buffer);
            return;
        }
        //
        // wait for input to be received that would be request to process incoming data to the local server
        //  or to close this connection.   The input will be a single byte
        //      0x00 -> then this is just a ping from the remote server to keep the SSL connection from hanging up due to inactivity
        //      0xFF -> then the remote platform service is closing this IO channel
        //      0x01 -> then trigger the creation of a new tunnel connection to the remote platform service and begin processing
        //                  incoming requests.
        //      0x02 -> the account settings have changed
        byte incoming = buffer.get();
        if (incoming == 0x00) {
            LOGGER.debug("Remote tunnel {} keep alive ping received", connectionNumber);
        }
        else if (incoming == (byte) 0xFF) {
            LOGGER.debug("Remote tunnel connection {} closed", connectionNumber);
        }
        else if (incoming==0x01) {
            LOGGER.debug("Remote tunnel received input command on {}", connectionNumber);
            // The connection leaves the ready pool here and a new tunnel connection is requested.
            // Setting startProcessIncoming afterwards means later buffers go straight to request
            // processing.
            platformTunnelWorker.decrementReadyConnections();
            platformTunnelWorker.createTunnelConnection();
            startProcessIncoming.set(true);
            // Bytes after the command byte in the same buffer are already the start of the request
            // and must not be lost.
            if (buffer.hasRemaining()) {
                processIncomingData(buffer);
            }
        }
        else if (incoming==0x02) {
            LOGGER.debug("Remote tunnel {} detected a change in the account settings",connectionNumber);
            //
            // fire off a request to retrieve the new account settings and close this connection
            //
            platformTunnelWorker.queueRetrieveSettings();
            // Setting the flag ends the loop after this select without an exception, so run closes
            // the connection without a restart.
            isClosing.set(true);
        }
        else {
            // Unknown codes are only logged, and the connection keeps waiting.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Remote tunnel {} unknown code received: {}",connectionNumber, HexFormat.toHexString(incoming));
            }
        }
    }

    private void processIncomingData(ByteBuffer buffer) {
        //
        // we do some basic validation of the request before passing data on to the local server
        //
        if (shouldValidateIncomingRequest.get()) {
            // Bytes are fed one at a time until the header ends. If the buffer runs out first,
            // they stay in headerInspector and the next call continues from there.
            while (buffer.hasRemaining()) {
                //
                // collect the HTTP request header, then check it for a basic authorization that will contain the account guid and password
                //
                if (headerInspector.receivedFullHeader(buffer.get())) {
                    // The inspector's buffer now holds every byte up to and including the blank
                    // line that ends the header.
                    ClientValidationResponse clientValidationResponse=checkValidClientRequest(headerInspector.getBuffer());
                    if (clientValidationResponse==ClientValidationResponse.VALID_REQUEST) {
                        LOGGER.debug("Incoming remote web request has been validated on connection {}.",connectionNumber);
                        shouldValidateIncomingRequest.set(false);
                        // Appends the rest of the current buffer after the header, so the body
                        // bytes that follow are forwarded in the same write.
                        headerInspector.mergeBuffer(buffer);
                        // When no local client connection is available, the validated request is
                        // not written anywhere.
                        localWebConnectionManager.getClientConnection().ifPresent(asynchronousSocketChannel-> {
                            var byteBuffer=headerInspector.getBuffer();
                            // The flip limits the buffer to the bytes collected so far and rewinds
                            // it so they are written from the start.
                            byteBuffer.flip();
                            writeToLocal(asynchronousSocketChannel,byteBuffer);
                        });
                    }
                    else {
                        // reset the header inspector to be able to keep inspecting headers for subsequent client requests over the same connection
                        headerInspector=new HeaderInspector();
                        HttpStatus status;
                        // Mapping: a bad version gives 412, bad credentials 401, a bad access type
                        // or account GUID 403, and anything else 401.
                        switch (clientValidationResponse) {
                            case INVALID_VERSION: {
                                LOGGER.debug("Incoming remote web request failed validation checks on connection {}. Invalid version",connectionNumber);
                                status=HttpStatus.PRECONDITION_FAILED;
                                break;
                            }
                            case INVALID_CREDENTIALS: {
                                LOGGER.debug("Incoming remote web request failed validation checks on connection {}. Invalid credentials",connectionNumber);
                                status=HttpStatus.UNAUTHORIZED;
                                break;
                            }
                            case INVALID_ACCESS_TYPE: {
                                LOGGER.debug("Incoming remote web request failed validation checks on connection {}. Invalid access type",connectionNumber);
                                status=HttpStatus.FORBIDDEN;
                                break;
                            }
                            case INVALID_ACCOUNT_GUID: {
                                LOGGER.debug("Incoming remote web request failed validation checks on connection {}. Invalid account GUID",connectionNumber);
                                status=HttpStatus.FORBIDDEN;
                                break;
                            }
                            default: {
                                LOGGER.debug("Incoming remote web request failed validation checks on connection {}. Unknown reason",connectionNumber);
                                status=HttpStatus.UNAUTHORIZED;
                                break;
                            }
                        }
                        // The error response has no body, so Content-Length is 0.
                        String httpResponse = HttpUtils.generateHttpResponse(status, ImmutableMap.of("Server", "BACKUPPRO", "Content-Length", "0"));
                        sslProvider.sendAsync(ByteBuffer.wrap(httpResponse.getBytes(Charset.defaultCharset())));
                    }
                    // Processing stops after the first complete header. After a failure, any bytes
                    // left in this buffer are dropped.
                    break;
                }
            }
            return;
        }
        // After validation, data is passed through to the local server unchanged.
        localWebConnectionManager.getClientConnection().ifPresent(asynchronousSocketChannel -> {
            writeToLocal(asynchronousSocketChannel,buffer);
        });
    }

    //
    // write all data synchronously to the socket channel.
    //
    private synchronized void writeToLocal(AsynchronousSocketChannel asynchronousSocketChannel, ByteBuffer buffer) {
        // The loop is needed because a single write may send only part of the buffer; each get()
        // blocks until that part is done.
        while (buffer.hasRemaining()) {
            try {
                if (LOGGER.isTraceEnabled()) {
                    var dump=TraceUtils.hexDumpReadableBuffer(buffer,"    ",0);
                    LOGGER.trace("conn={} remote -> local ({} bytes){}",connectionNumber,buffer.remaining(),dump);
                }
                asynchronousSocketChannel.write(buffer).get();
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored and the loop carries on with the remaining bytes.
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                // A failed write is wrapped with the connection number and thrown to the caller.
                throw new WriteException(String.format("Error writing data from remote connection %d to service", connectionNumber),ex);
            }
        }
    }

    /**
     * This will process the buffer data reading the request line by line,
     * checking the Authorization and User-Agent headers.
     *
     * @param buffer the buffer holding the received request header.
     */
    private ClientValidationResponse checkValidClientRequest(ByteBuffer buffer) {
        boolean processedAuthorization = false;
        boolean processedVersion = false;
        var bufferedReader=new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer.array()),Charset.defaultCharset()));
        try {
            String line;
            while ((line=bufferedReader.readLine())!=null) {
                // Header names are matched case-sensitively at the start of the line.
                if (!processedAuthorization && isHeaderLine(line, "Authorization")) {
                    processedAuthorization = true;
                    ClientValidationResponse response=validateAuthorization(line);
                    if (response!=ClientValidationResponse.VALID_REQUEST) {
                        return response;
                    }
                }
                if (!processedVersion && isHeaderLine(line, "User-Agent")) {
                    processedVersion = true;
                    if (!isValidClientVersion(line)) {
                        return ClientValidationResponse.INVALID_VERSION;
                    }
                }
                if (processedAuthorization && processedVersion) {
                    return ClientValidationResponse.VALID_REQUEST;
                }
            }
        }
        catch (IOException ex) {
            LOGGER.debug("Error validating client request",ex);
        }
        return  processedAuthorization ? ClientValidationResponse.INVALID_VERSION : ClientValidationResponse.INVALID_CREDENTIALS;

    }

    private ClientValidationResponse validateAuthorization(String line) {
        // Skips the name plus one separator character; for example, "Authorization: Basic abc"
        // becomes "Basic abc".
        String authorizationValue = line.substring("Authorization".length()+1).trim();
        Map<String, String> authValue = extractAuthorization(authorizationValue);
        String credentials = authValue.get("Basic");
        if (credentials!=null) {
            // Base64 decoding throws IllegalArgumentException on malformed input, and this method
            // does not catch it.
            credentials=new String(Base64.getDecoder().decode(credentials),Charset.defaultCharset());
            // The split is at the first colon, so "guid:pa:ss" gives the account "guid" and the
            // password "pa:ss".
            int separator=credentials.indexOf(':');
            if (separator>=0) {
                String accountGuid=credentials.substring(0,separator);
                String password=credentials.substring(separator+1);
                // The account id must match exactly before the password check runs; the password
                // check's result is then returned as it is.
                if (!accountGuid.equals(context.getAccountId())) {
                    return ClientValidationResponse.INVALID_ACCOUNT_GUID;
                }
                return context.getRemoteAccessCheck().check(password);
            }
        }
        return ClientValidationResponse.INVALID_CREDENTIALS;
    }

    private boolean isValidClientVersion(String line) {
        // The User-Agent value must equal the full client version string exactly; a prefix or
        // another version fails.
        String userAgentValue = line.substring("User-Agent".length()+1).trim();
        if (!userAgentValue.isEmpty()) {
            //
            // invalid client versions are never able to connect
            //
            return context.getLongClientVersion().equals(userAgentValue);
        }
        //
        // if a user-agent line is found with no actual value, consider this an invalid client
        //
        return false;
    }

    /**
     * Needs at least one character after the name and its separator, so "User-Agent:" (11 chars)
     * does not count but "User-Agent: x" does.
     */
    private boolean isHeaderLine(String headerLine, String header) {
        if (headerLine.startsWith(header)) {
            return headerLine.length() > header.length() + 1;
        }
        return false;
    }


    /**
     * @param authorization basic authorization string
     * @return a Map where key is the authorization scheme and value is its credentials
     */
    private Map<String,String> extractAuthorization(String authorization) {
        Map<String,String> authValue=new HashMap<>();
        String [] authValues=authorization.split("\\s");
        if (authValues.length == 2) {
            authValue.put(authValues[0].trim(),authValues[1].trim());
        }
        return authValue;
    }

    /**
     * Stores every incoming header byte in a fixed 64 KiB buffer while tracking CR LF pairs; a
     * header longer than the buffer makes put throw BufferOverflowException.
     */
    static class HeaderInspector {
        @SuppressWarnings("FieldCanBeLocal")
        private boolean  expectCarriage = true;
        @SuppressWarnings("FieldCanBeLocal")
        private boolean expectNewLine = false;
        @SuppressWarnings("FieldCanBeLocal")
        private int numCarriageReturns = 0;
        @SuppressWarnings("FieldCanBeLocal")
        private int numNewLines = 0;
        private final static int BUFFER_SIZE=65536;
        private final ByteBuffer buffer=ByteBuffer.allocate(BUFFER_SIZE);

        public ByteBuffer getBuffer() {
            return buffer;
        }

        void mergeBuffer(ByteBuffer byteBuffer) {
            this.buffer.put(byteBuffer);
        }

        // the header is complete once "\r\n\r\n" has been received
        boolean receivedFullHeader(byte next) {
            buffer.put(next);
            if (expectCarriage) {
                if (next == '\r') {
                    numCarriageReturns++;
                    expectNewLine = true;
                    expectCarriage = false;
                } else {
                    numCarriageReturns = numNewLines = 0;
                }
            } else if (expectNewLine) {
                expectNewLine = false;
                expectCarriage = true;
                if (next == '\n') {
                    numNewLines++;
                } else {
                    numCarriageReturns = numNewLines = 0;
                }
            }
            return (numNewLines == 2 && numCarriageReturns == 2);
        }
    }

}
