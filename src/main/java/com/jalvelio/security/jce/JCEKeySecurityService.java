/*
 * Protects key material with AES. Single 32-byte key entries go through CBC without padding, and
 * whole key lists go through GCM with a separate 16-byte tag. Both paths re-initialise a shared
 * cipher on each call, so one instance must not be used by overlapping calls. Any
 * GeneralSecurityException is turned into the package's cipher exceptions. The GCM tag size comes
 * from JCESecurityService, so both services agree on it.
 */
package com.jalvelio.security.jce;

import com.jalvelio.common.Memory;
import com.jalvelio.security.CipherDecryptionException;
import com.jalvelio.security.CipherEncryptionException;
import com.jalvelio.security.KeySecurityService;
import com.google.common.base.Preconditions;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JCEKeySecurityService implements KeySecurityService {
    
    private final Cipher cipherCBC;
    private final Cipher cipherGCM;

    // Constants
    private static final int CBC_IV_LENGTH = 16;

    public JCEKeySecurityService() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // Both transformations accept only 32-byte AES keys, so a key of any other size fails at
        // init.
        this.cipherCBC = Cipher.getInstance("AES_256/CBC/NoPadding");
        this.cipherGCM = Cipher.getInstance("AES_256/GCM/NoPadding");

    }
 
    // transforms exactly one 32-byte key entry
    private int transformKey(int opmode, byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset) throws GeneralSecurityException {
        // Only the first 16 bytes of iv are used. With no padding, 32 input bytes are exactly two
        // AES blocks, so the output is also 32 bytes, which the check below enforces.
        cipherCBC.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, CBC_IV_LENGTH));        
        int length = cipherCBC.doFinal(input, inputOffset, 32, output, outputOffset);
        Preconditions.checkState(length == 32);
        return length;
    }
    
    @Override
    public int encryptKeyEntryCBC(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset) throws CipherEncryptionException {
        try {
            return transformKey(Cipher.ENCRYPT_MODE, key, iv, input, inputOffset, output, outputOffset);
        } catch (GeneralSecurityException ex) {
            throw new CipherEncryptionException(ex);
        }
    }

    @Override
    public int decryptKeyEntryCBC(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset) throws CipherDecryptionException {
        try {
            return transformKey(Cipher.DECRYPT_MODE, key, iv, input, inputOffset, output, outputOffset);
        } catch (GeneralSecurityException ex) {
            throw new CipherDecryptionException(ex);
        }
    }

    @Override
    public void encryptKeyListGCM(byte[] key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherEncryptionException {
        try {
            // The buffer is sized from the whole output array plus the tag, and doFinal writes
            // ciphertext and tag into it. For example, 64 input bytes give length 80, then bytes
            // 0-63 go to output and 64-79 go to tag. A buffer that is too small makes doFinal
            // throw ShortBufferException, which is wrapped below.
            byte[] ct = Memory.newByteArray(output.length + JCESecurityService.GCM_TAG_LENGTH);
            cipherGCM.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(JCESecurityService.GCM_TAG_LENGTH * 8, iv));
            int length = cipherGCM.doFinal(input, inputOffset, inputLength, ct, 0);
            System.arraycopy(ct, 0, output, outputOffset, length - JCESecurityService.GCM_TAG_LENGTH);
            System.arraycopy(ct, length - JCESecurityService.GCM_TAG_LENGTH, tag, 0, JCESecurityService.GCM_TAG_LENGTH);
        } catch(ArrayIndexOutOfBoundsException ex) {
            throw new CipherEncryptionException(ex);
        } catch (GeneralSecurityException ex) {
            throw new CipherEncryptionException(ex);
        }
    }
    @Override
    public void decryptKeyListGCM(byte[] key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherDecryptionException {
        try {
            cipherGCM.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(JCESecurityService.GCM_TAG_LENGTH * 8, iv));
            int length = cipherGCM.update(input, inputOffset, inputLength, output, outputOffset);
            // The tag is fed last, so the cipher sees ciphertext followed by tag; a failed
            // authentication throws AEADBadTagException, which is wrapped as
            // CipherDecryptionException.
            cipherGCM.doFinal(tag, 0, tag.length, output, outputOffset + length);
        } catch (GeneralSecurityException ex) {
            throw new CipherDecryptionException(ex);
        }
    }


}
