/*
 * Loads the keystore file from the process working directory and builds key and trust managers
 * from it. The store password is produced by decoding a stored byte array each time it is needed,
 * and the same password opens both the store and its private keys. Every checked failure is
 * rethrown as a KeyStoreException with the cause kept.
 */
package com.jalvelio.shared.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class KeyStoreUtils {

    // Encoded keystore key (each byte XOR 0x42 + index)
    private static final byte[] KSP = new byte[]{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Works on a copy so the stored array is never changed between calls.
     */
    private static char[] decode(byte[] bytes) {
        var data = Arrays.copyOf(bytes, bytes.length);
        for (int i = 0; i < data.length; i++) {
            // The compound assignment narrows back to a byte, so for indexes where 0x42 + i
            // exceeds 255 only its low eight bits take effect.
            data[i] ^= 0x42 + i;
        }

        var byteBuffer = ByteBuffer.wrap(data);
        var charBuffer = StandardCharsets.UTF_8.decode(byteBuffer);
        // The decoded buffer's backing array can be longer than its content, so only the range
        // from position to limit is returned.
        return Arrays.copyOfRange(charBuffer.array(), charBuffer.position(), charBuffer.limit());
    }

    /**
     * Returns a new array on each call, so a caller can clear it after use without affecting later
     * calls.
     */
    public static char[] decodeKey() {
        return decode(KSP);
    }

    /**
     * Returns the path to the keystore file that should be located in the installation folder.
     */
    public static Path keyStorePath() {
        // Resolved against the directory the JVM was started from, so the keystore is found only
        // when the process runs from the folder that holds it.
        final var installPath = new File(System.getProperty("user.dir")).getAbsolutePath();
        return Path.of(installPath, "keystore");
    }

    public static KeyStore initKeyStore() throws KeyStoreException {
        try {
            final var ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // The stream is closed by try-with-resources whether or not loading succeeds.
            try (InputStream ksis = new FileInputStream(keyStorePath().toFile())) {
                ks.load(ksis, decodeKey());
            }

            return ks;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException ex) {
            throw new KeyStoreException("Unable to load keystore", ex);
        }
    }

    public static KeyManager[] getKeyManagers(KeyStore ks) throws KeyStoreException {
        try {
            final var key = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password is also used as the password for recovering private keys.
            key.init(ks, decodeKey());
            return key.getKeyManagers();
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException ex) {
            throw new KeyStoreException("Error loading key managers from keystore", ex);
        }
    }

    public static TrustManager[] getTrustManagers(KeyStore ks) throws KeyStoreException {
        try {
            final var tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            return tmf.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
            throw new KeyStoreException("Error loading trust managers from keystore", ex);
        }
    }
}
