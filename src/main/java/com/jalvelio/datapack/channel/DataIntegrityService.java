package com.jalvelio.datapack.channel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Implements generation of checksums to protect data in transmission.
 */
public class DataIntegrityService {
    /**
     * The digest, CRC and output arrays are reused on every call, so an instance serves one caller
     * at a time.
     */
    private final MessageDigest md5;
    private final CRC32 crc32 = new CRC32();
    private final byte[] iv = new byte[12];

    /** Temporary buffer for computing iv */
    private final byte[] hash = new byte[16];

    public DataIntegrityService() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new DataIntegrityAlgorithmException(ex);
        }
    }

    /**
     * Generates an initialisation vector for the specified input using a
     * message digest.
     * 
     * @param input Array of bytes containing input
     * @param inputOffset Offset into input
     * @param inputLength Length of input data
     * @return The first 12 bytes of the digest of the input - the returned
     *      array is only valid until the next call to this method or may be
     *      mutated during subsequent calls.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "iv exposed for performance reasons")
    public byte[] iv(byte[] input, int inputOffset, int inputLength) {
        try {
            // Resetting first keeps bytes from an earlier call out of this digest.
            md5.reset();
            md5.update(input, inputOffset, inputLength);
            // The MD5 digest is 16 bytes, which is exactly the length of hash.
            md5.digest(hash, 0, hash.length);

            // Only need the first 12 bytes - rest is discarded.
            System.arraycopy(hash, 0, iv, 0, 12);
            return iv;
        } catch (DigestException ex) {
            throw new DataIntegrityAlgorithmException(ex);
        }
    }

    /**
     * Checksums the input data and returns a 16 bit checksum.
     * @param input Array of bytes containing input
     * @param inputOffset Offset into input
     * @param inputLength Length of input data
     * @return A 16 bit checksum.
     */
    public short checksum(byte[] input, int inputOffset, int inputLength) {
        crc32.reset();
        crc32.update(input, inputOffset, inputLength);

        long checksum = crc32.getValue();

        // Only the low 16 bits of the 32-bit CRC are kept. For example, a CRC of 0x1234ABCD yields
        // 0xABCD, which is negative as a short.
        return (short) (checksum & 0xFFFF);
    }
}
