/*
 * Implements SecurityService on top of one AES-256-CBC cipher and one AES-256-GCM cipher, both
 * created per instance. GCM encryption and decryption of caller buffers happen here directly. Key
 * table and key list work goes to KeySecuritySupport, which gets the same random source and an
 * inner adapter over the same two cipher objects. Every operation re-initializes the shared cipher
 * and then runs init, update and doFinal in that order, so calls on one instance share cipher
 * state. close releases both ciphers.
 */
package com.jalvelio.security;

import com.jalvelio.security.openssl.AES256_CBC;
import com.jalvelio.security.openssl.AES256_GCM;
import com.jalvelio.security.openssl.CipherIntegrityException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Optional;

@VisibleForTesting
public class OpenSSLSecurityService implements SecurityService
{
    private final SecureRandom random;
    private final AES256_CBC cipherCBC;
    private final AES256_GCM cipherGCM;
    /**
     * Built over the same cipherCBC and cipherGCM as the direct GCM methods, so key-table calls
     * reuse and re-initialize those objects.
     */
    private final KeySecuritySupport keySecuritySupport;

    public OpenSSLSecurityService(SecureRandom random) throws NoSuchAlgorithmException {
        this.random = random;
        this.cipherCBC = new AES256_CBC();
        this.cipherGCM = new AES256_GCM();
        // The same random instance is kept in the field and passed to KeySecuritySupport, so both
        // draw from one source.
        this.keySecuritySupport = new KeySecuritySupport(this.random, new OpensslKeySecurityService(this.cipherCBC, this.cipherGCM));
    }


    @Override
    public SecureKey createRandomKey() {
        return SecureKey.createRandom(random);
    }

    @Override
    public byte[] nextIvGCM(byte[] iv) {
        Preconditions.checkNotNull(iv, "iv");
        // Only 12-byte GCM IVs are accepted; the caller's array is filled in place and returned,
        // with no new allocation.
        Preconditions.checkArgument(iv.length == 12, "GCM iv must be 12 bytes");
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public int encryptGCM(SecureKey key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherEncryptionException {
        try {
            // init runs before every use, so state left by an earlier call on the shared cipher
            // does not carry over.
            cipherGCM.init(true, key.getKey(), iv);
            int length = cipherGCM.update(input, inputOffset, inputLength, output, outputOffset);
            // doFinal writes right after the bytes update produced; for example, if update writes
            // 100 bytes at offset 0, doFinal starts at 100. Its return value is ignored, so the
            // returned length counts only the bytes from update.
            cipherGCM.doFinal(output, outputOffset + length);
            // The tag is read only after doFinal has processed all of the input.
            cipherGCM.getTag(tag);
            return length;
        } catch (CipherIntegrityException ex) {
            throw new CipherEncryptionException(ex);
        }
    }

    @Override
    public int decryptGCM(SecureKey key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherDecryptionException {
        try {
            cipherGCM.init(false, key.getKey(), iv);
            // The expected tag is set before update and doFinal, so it is in place when doFinal
            // runs; a CipherIntegrityException from any step is rethrown as
            // CipherDecryptionException.
            cipherGCM.setTag(tag);
            int length = cipherGCM.update(input, inputOffset, inputLength, output, outputOffset);
            cipherGCM.doFinal(output, outputOffset + length);
            return length;
        } catch (CipherIntegrityException ex) {
            throw new CipherDecryptionException(ex);
        }
    }

    /**
     * This and the following key methods pass their arguments unchanged to KeySecuritySupport and
     * return its result or exception as is.
     */
    @Override
    public byte[] encryptKeyTable(SecureKey key, ImmutableList<SecureKey> keys) throws CipherEncryptionException {
        return keySecuritySupport.encryptKeyTable(key, keys);
    }

    @Override
    public byte[] encryptKeyList(SecureKey key, ImmutableList<SecureKey> keys) throws CipherEncryptionException {
        return keySecuritySupport.encryptKeyList(key, keys);
    }

    @Override
    public Optional<SecureKey> decryptKey(byte[] keyTable, int expectedKeyTableLength, SecureKey providedKey) throws CipherDecryptionException {
        return keySecuritySupport.decryptKey(keyTable, expectedKeyTableLength, providedKey);
    }

    @Override
    public ImmutableList<SecureKey> decryptKeyList(SecureKey key, byte[] encryptedData, short keyCount) throws CipherDecryptionException {
        return keySecuritySupport.decryptKeyList(key, encryptedData, keyCount);
    }

    @Override
    public boolean checkKey(byte[] keyTable, int expectedKeyTableLength, SecureKey providedKey) throws CipherDecryptionException {
        return keySecuritySupport.checkKey(keyTable, expectedKeyTableLength, providedKey);
    }

    @Override
    public byte[] changeKey(byte[] keyTable, int expectedKeyTableLength, SecureKey oldKey, SecureKey newKey) throws KeyNotFoundException, CipherDecryptionException, CipherEncryptionException {
        return keySecuritySupport.changeKey(keyTable, expectedKeyTableLength, oldKey, newKey);
    }

    @Override
    public void close() {
        // The finally block still closes the GCM cipher if closing the CBC cipher throws.
        try {
            cipherCBC.close();
        }
        finally {
            cipherGCM.close();
        }
    }

    /**
     * Exposes the outer instance's ciphers to KeySecuritySupport as a KeySecurityService; it does
     * not close them, because the outer close does that.
     */
    private static final class OpensslKeySecurityService implements KeySecurityService {
        private final AES256_CBC cipherCBC;
        private final AES256_GCM cipherGCM;

        private OpensslKeySecurityService(AES256_CBC cipherCBC, AES256_GCM cipherGCM) {
            this.cipherCBC = cipherCBC;
            this.cipherGCM = cipherGCM;
        }

        private int transformCBC(boolean encrypt, byte[] providedKeyData, byte[] cbc_iv, byte[] input, int inputOffset, byte[] output, int outputOffset) throws CipherIntegrityException {
            boolean isItemKey = false;
            // false is passed as the isItemKey argument on every call from this adapter.
            cipherCBC.init(encrypt, isItemKey, providedKeyData, cbc_iv);
            // Exactly 32 input bytes are read from inputOffset, whatever the buffer size.
            int length = cipherCBC.update(input, inputOffset, 32, output, outputOffset);
            length += cipherCBC.doFinal(output, outputOffset + length);
            // The output from update plus the output from doFinal must total 32, for example 16
            // and 16; any other total throws IllegalStateException.
            Preconditions.checkState(length == 32);
            return length;
        }

        @Override
        public int encryptKeyEntryCBC(byte[] providedKeyData, byte[] cbc_iv, byte[] input, int inputOffset, byte[] output, int outputOffset) throws CipherEncryptionException {
            try {
                // CipherIntegrityException from the shared transform becomes the exception type
                // for the encrypt direction.
                return transformCBC(true, providedKeyData, cbc_iv, input, inputOffset, output, outputOffset);
            } catch (CipherIntegrityException ex) {
                throw new CipherEncryptionException(ex);
            }
        }

        @Override
        public int decryptKeyEntryCBC(byte[] providedKeyData, byte[] cbc_iv, byte[] input, int inputOffset, byte[] output, int outputOffset) throws CipherDecryptionException {
            try {
                // Uses the same transform as encryption with encrypt set to false, and reports
                // failures as CipherDecryptionException.
                return transformCBC(false, providedKeyData, cbc_iv, input, inputOffset, output, outputOffset);
            } catch (CipherIntegrityException ex) {
                throw new CipherDecryptionException(ex);
            }
        }

        @Override
        public void encryptKeyListGCM(byte[] key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherEncryptionException {
            try {
                // Follows the same sequence as encryptGCM, but with raw key bytes and no returned
                // length; the tag is filled only after doFinal.
                cipherGCM.init(true, key, iv);
                int length = cipherGCM.update(input, inputOffset, inputLength, output, outputOffset);
                cipherGCM.doFinal(output, outputOffset + length);
                cipherGCM.getTag(tag);
            } catch (CipherIntegrityException ex) {
                throw new CipherEncryptionException(ex);
            }
        }

        @Override
        public void decryptKeyListGCM(byte[] key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherDecryptionException {
            try {
                cipherGCM.init(false, key, iv);
                // The tag is set before any data is processed, as in decryptGCM.
                cipherGCM.setTag(tag);
                int length = cipherGCM.update(input, inputOffset, inputLength, output, outputOffset);
                cipherGCM.doFinal(output, outputOffset + length);
            } catch (CipherIntegrityException ex) {
                throw new CipherDecryptionException(ex);
            }
        }
    }
}
