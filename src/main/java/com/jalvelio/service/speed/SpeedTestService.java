/*
 * Measures upload throughput over TLS. Each public method opens a fresh TLS socket and connects
 * it. It may write an authenticated HTTP PUT header, then streams random 64 KiB chunks for the
 * given number of seconds and returns bytes per second. The injected SecureRandom seeds the TLS
 * context and fills the payload. A failure at any step is logged and returned as -1 instead of
 * being thrown.
 */
package com.jalvelio.service.speed;

import com.jalvelio.shared.utils.KeyStoreUtils;
import com.google.common.base.Stopwatch;
import com.google.common.io.BaseEncoding;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SpeedTestService {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpeedTestService.class);

  private final SecureRandom secureRandom;

  @Autowired
  public SpeedTestService(SecureRandom secureRandom) {
    this.secureRandom = secureRandom;
  }

  /**
   * Sends a Basic-authenticated PUT header before the payload, then returns bytes per second, or
   * -1 if any step throws.
   */
  public long speedTestSP(String hostname, int port, int duration, String admin, String password) {
    try {
      Socket socket = createSocket(secureRandom);
      connect(socket, hostname, port);
      Optional<String> request = Optional.of(buildRequest(admin, password));
      return benchmarkSocket(socket, secureRandom, duration, request);
    } catch (Exception e) {
      LOGGER.error("Could not speed test SP", e);
      return -1;
    }
  }

  /**
   * Same measurement with no header, so the random bytes are the first application data sent.
   */
  public long speedTestUtil(String hostname, int port, int duration) {
    try {
      Socket socket = createSocket(secureRandom);
      connect(socket, hostname, port);
      return benchmarkSocket(socket, secureRandom, duration, Optional.empty());
    } catch (Exception e) {
      LOGGER.error("Could not speed test utility", e);
      return -1;
    }
  }

  /**
   * Client key managers come from the keystore KeyStoreUtils loads, and server certificates are
   * checked against the platform default trust store. The HTTPS endpoint algorithm adds host-name
   * verification to the handshake.
   */
  private Socket createSocket(SecureRandom secureRandom)
      throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, IOException {
    KeyStore keyStore = KeyStoreUtils.initKeyStore();
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(KeyStoreUtils.getKeyManagers(keyStore), getTrustManagers(), secureRandom);
    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
    SSLSocket socket = (SSLSocket) socketFactory.createSocket();
    SSLParameters sslParameters = socket.getSSLParameters();
    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    socket.setSSLParameters(sslParameters);
    return socket;
  }

  private void connect(Socket socket, String hostname, int port) throws IOException {
    InetSocketAddress socketAddress = new InetSocketAddress(hostname, port);
    // Disables Nagle's algorithm so each chunk is sent without waiting to coalesce with later
    // writes.
    socket.setTcpNoDelay(true);
    socket.connect(socketAddress);
  }

  /**
   * The header ends with an empty line (two CRLFs), so whatever is written next forms the body.
   * The credentials are joined as name:password, encoded as UTF-8 and then Base64.
   */
  private String buildRequest(String admin, String password) {
    String auth = admin + ':' + password;
    String auth64 = BaseEncoding.base64().encode(auth.getBytes(StandardCharsets.UTF_8));
    return "PUT /sys/accounts/data/memspeedtest HTTP/1.1"
        + "\r\n"
        + "User-Agent: "
        + "ESE-client"
        + "\r\n"
        + "Authorization: Basic "
        + auth64
        + "\r\n"
        + "Accept: application/octet-stream"
        + "\r\n"
        + "Content-Type: application/octet-stream"
        + "\r\n"
        + "IdleTimeout: "
        + 60
        + "\r\n"
        + "\r\n";
  }

  private long benchmarkSocket(
      Socket socket, SecureRandom secureRandom, int durationInSeconds, Optional<String> request)
      throws IOException {
    // One random buffer is filled once and rewritten on every iteration, which keeps random
    // generation out of the timed loop.
    ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
    secureRandom.nextBytes(buffer.array());
    long bytes = 0;
    Stopwatch writeWatch = Stopwatch.createUnstarted();
    // Closing the buffered stream closes the socket's output stream, and that also closes the
    // socket.
    try (BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream())) {
      if (request.isPresent()) {
        // Header bytes are written before the stopwatch starts and are not counted.
        outputStream.write(request.get().getBytes(StandardCharsets.UTF_8));
      }

      int length = buffer.capacity();
      writeWatch.start();
      // Time is checked before each write, so the last chunk may finish after the deadline and is
      // still counted.
      while (writeWatch.elapsed().getSeconds() < durationInSeconds) {
        outputStream.write(buffer.array(), 0, length);
        bytes += length;
      }
      writeWatch.stop();
    }
    Duration writeElapsed = writeWatch.elapsed();
    // getSeconds truncates. For example, 1,000 chunks (65,536,000 bytes) over 10.4 s gives
    // 6,553,600. With a duration of 0, no chunk is written and elapsed time stays under a second,
    // so the division by 0 throws and the caller returns -1.
    return bytes / writeElapsed.getSeconds();
  }

  private TrustManager[] getTrustManagers() {
    try {
      TrustManagerFactory trustManagerFactory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null keystore makes the factory fall back to the platform's default trust material.
      trustManagerFactory.init((KeyStore) null);
      return trustManagerFactory.getTrustManagers();
    } catch (NoSuchAlgorithmException | KeyStoreException e) {
      throw new IllegalStateException("Could not initialise trust managers", e);
    }
  }
}
