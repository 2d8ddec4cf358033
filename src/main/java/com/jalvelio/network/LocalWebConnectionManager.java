/*
 * Keeps one TCP connection to the local web server for a tunnel connection number and forwards
 * whatever that server sends out through the SSL provider. getClientConnection lazily opens and
 * registers the channel and starts a read loop on a dedicated daemon thread. The loop copies each
 * chunk and hands it to the synchronized send, so chunks leave in read order. A closed or failed
 * channel is dropped and reopened on the next getClientConnection call, while shutdown sets the
 * closing flag, cancels the read and stops the executor.
 */
package com.jalvelio.network;

import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.tunnel.TunnelConnectionRegistry;
import com.jalvelio.network.ssl.SSLProvider;
import com.jalvelio.network.ssl.TraceUtils;
import com.jalvelio.shared.web.WebServerAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalWebConnectionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalWebConnectionManager.class);

	private final int connectionNumber;
	private final SSLProvider sslProvider;
	private final WebServerAddress webServerAddress;

	/**
	 * Null when not connected; it is replaced whenever getClientConnection finds it missing or
	 * closed.
	 */
	private AsynchronousSocketChannel channel;
	private final ExecutorService executorService;
	private final TunnelConnectionRegistry.Registrar connectionRegistry;

	/**
	 * Pending read loop, cancelled with interruption when the channel is replaced or on shutdown.
	 */
	private Future<?> readOperation;
	/**
	 * Only shutdown sets this, and nothing clears it, so afterwards no channel is reopened and no
	 * data is forwarded.
	 */
	private boolean closing = false;

	LocalWebConnectionManager(int connectionNumber, SSLProvider sslProvider, WebServerAddress webServerAddress,
	        TunnelConnectionRegistry.Registrar connectionRegistry) {
		this.connectionNumber = connectionNumber;
		this.sslProvider = sslProvider;
		this.webServerAddress = webServerAddress;
		// A single thread per manager keeps the reads of this connection serial, and the thread
		// name carries the connection number for the logs.
		this.executorService = Executors.newSingleThreadExecutor(r -> {
			var t = ThreadControl.INSTANCE.newDaemonThread(r, "local-web-connection-read-" + connectionNumber);
			t.setDaemon(true);
			t.setPriority(Thread.NORM_PRIORITY);
			return t;
		});
		this.connectionRegistry = connectionRegistry;
	}

	/**
	 * Returns the connection to the local web server, opening it and starting the local read if it is not open.
	 */
	Optional<AsynchronousSocketChannel> getClientConnection() {
		// close() first cancels any old read loop and releases the stale channel, so at most one
		// loop reads for this manager.
		if (!closing && (this.channel == null || !this.channel.isOpen())) {
			close();
			var socketAddress = new InetSocketAddress(webServerAddress.getHost(), webServerAddress.getPort());
			try {
				channel = AsynchronousSocketChannel.open();
				// Blocks until the connect completes; a connect failure arrives wrapped in
				// ExecutionException.
				channel.connect(socketAddress).get();
				channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
				channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
				// The channel is registered under its local ephemeral port; closeChannel and the
				// end-of-stream path unregister it.
				this.connectionRegistry.register(channel, ((InetSocketAddress) channel.getLocalAddress()).getPort());
				readFromLocal(channel);
			} catch (InterruptedException ex) {
				LOGGER.debug("Remote connection " + connectionNumber + " interrupted",
				        LOGGER.isTraceEnabled() ? ex : null);
				closeChannel();
			} catch (ExecutionException | IOException ex) {
				LOGGER.debug("Error creating remote connection " + connectionNumber, ex);
				closeChannel();
			}
		}
		// Empty when the connect failed or after shutdown cleared the channel.
		return Optional.ofNullable(channel);
	}

	/**
	 * Synchronized to ensure the order of packets sent. While the sending is asynchronous, the ordering is important too.
	 * <p>
	 * Synchronization is implemented on this instance only, because it manages only one local connection.
	 */
	private synchronized void sendResponseToRemote(ByteBuffer buffer) {
		if (!closing) {
			// The buffer arrives in write position from the read loop, so flipping exposes its
			// bytes for sending.
			buffer.flip();
			if (LOGGER.isTraceEnabled()) {
				String dump = TraceUtils.hexDumpReadableBuffer(buffer, "    ", 0);
				LOGGER.trace("conn={} local -> remote ({} bytes){}", connectionNumber, buffer.remaining(), dump);
			}
			sslProvider.sendAsync(buffer);
		}
	}

	/**
	 * Registers the posted operation to read data from the local socket.
	 * 
	 * @param localClient
	 *            The connected local socket.
	 */
	private void readFromLocal(final AsynchronousSocketChannel localClient) {
		readOperation = executorService.submit(() -> {
			var readBuffer = ByteBuffer.allocate(sslProvider.getBufferSize());
			try {
				int bytesRead;
				// The loop ends at end of stream (-1) or once closing is set; a zero-byte read
				// simply reads again.
				while ((bytesRead = localClient.read(readBuffer).get()) != -1 && !closing) {
					if (bytesRead > 0) {
						readBuffer.flip();
						// The bytes are copied into an exactly sized buffer so readBuffer can be
						// cleared and reused while the copy is sent asynchronously. For example,
						// 300 bytes read yields a 300-byte buffer.
						final ByteBuffer buffer = ByteBuffer.allocate(bytesRead);
						buffer.put(readBuffer);
						sendResponseToRemote(buffer);
						readBuffer.clear();
					}
				}
				// Only at end of stream does the loop close the channel itself; when stopped by
				// closing, it leaves the channel to close().
				if (bytesRead == -1) {
					try {
						localClient.close();
					} finally {
						connectionRegistry.unregister(localClient);
					}
				}
			} catch (IOException ex) {
				LOGGER.debug("Error closing local socket on connection " + connectionNumber, ex);
			} catch (InterruptedException ex) {
				LOGGER.debug("Interrupted local socket read operation on connection " + connectionNumber,
				        LOGGER.isTraceEnabled() ? ex : null);
			} catch (ExecutionException ex) {
				LOGGER.debug("Error executing read operation on connection " + connectionNumber, ex);
			}
		});
	}

	private void close() {
		if (readOperation != null && !readOperation.isDone()) {
			readOperation.cancel(true);
			readOperation = null;
		}
		closeChannel();
	}

	/**
	 * Closes only the channel, the executor is separate. The channel is reopened by {@link #getClientConnection()}.
	 */
	private void closeChannel() {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				// The finally block still runs before this return, so the channel is unregistered
				// and nulled even when closing it fails.
				return;
			} finally {
				connectionRegistry.unregister(channel);
				channel = null;
			}
		}
	}

	void shutdown() {
		// Set before close so the read loop and sendResponseToRemote stop forwarding and
		// getClientConnection never reopens the channel.
		closing = true;
		close();
		executorService.shutdownNow();
	}

}
