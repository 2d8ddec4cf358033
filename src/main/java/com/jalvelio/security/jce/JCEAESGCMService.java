/*
 * Encrypts and decrypts byte ranges with AES-GCM through two SunJCE cipher objects, one for each
 * direction, keyed from a SecureKey on each call. The caller fills a 12-byte IV with nextIvGCM and
 * passes it in with a 16-byte tag buffer. Encryption writes the ciphertext to output and splits
 * the tag off into that buffer. Decryption joins ciphertext and tag back together with concat
 * before the cipher checks them. Each call re-initialises its cipher, so one instance must not
 * serve overlapping calls.
 */
package com.jalvelio.security.jce;

import com.jalvelio.common.Memory;
import com.jalvelio.security.CipherDecryptionException;
import com.jalvelio.security.CipherEncryptionException;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class JCEAESGCMService {

  // Constants
  static final int GCM_IV_LENGTH = 12;
  /**
   * Tag size in bytes, passed to GCMParameterSpec as 16 * 8 = 128 bits;
   * JCESettingsProtectionService also reads it to size its message header.
   */
  static final int GCM_TAG_LENGTH = 16;

  // Fields
  private final SecureRandom random;
  private final Cipher encryptDataCipherGCM;
  private final Cipher decryptDataCipherGCM;

  public JCEAESGCMService(final SecureRandom random) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {

    Preconditions.checkNotNull(random, "random");

    this.random = random;
    // The AES_256 transformation accepts only 32-byte keys, so a key of any other size fails at
    // init and is wrapped as a cipher exception.
    this.encryptDataCipherGCM = Cipher.getInstance("AES_256/GCM/NoPadding", "SunJCE");
    this.decryptDataCipherGCM = Cipher.getInstance("AES_256/GCM/NoPadding", "SunJCE");
  }

  public byte[] nextIvGCM(final byte[] iv) {
    Preconditions.checkNotNull(iv, "iv");
    Preconditions.checkArgument(iv.length == GCM_IV_LENGTH, "GCM iv must be 12 bytes");
    random.nextBytes(iv);
    return iv;
  }

  public int encryptGCM(final SecureKey key, final byte[] iv, final byte[] tag, final byte[] input, int inputOffset, final int inputLength, final byte[] output, final int outputOffset) throws CipherEncryptionException {

    try {
      encryptDataCipherGCM.init(Cipher.ENCRYPT_MODE,
              new SecretKeySpec(key.getKey(), "AES"),
              new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv));
      byte[] encryptedData = encryptDataCipherGCM.doFinal(input, inputOffset, inputLength);
      // GCM ciphertext is as long as the plaintext, so the first inputLength bytes are ciphertext
      // and the next 16 are the tag; for example, 20 input bytes give 36, split 20 and 16.
      System.arraycopy(encryptedData, 0, output, outputOffset, inputLength);
      System.arraycopy(encryptedData, inputLength, tag, 0, GCM_TAG_LENGTH);
      return inputLength;
    } catch (GeneralSecurityException ex) {
      throw new CipherEncryptionException(ex);
    }
  }
  public int decryptGCM(final SecureKey key, final byte[] iv, byte[] tag, final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset) throws CipherDecryptionException {

    try {
      decryptDataCipherGCM.init(Cipher.DECRYPT_MODE,
              new SecretKeySpec(key.getKey(), "AES"),
              new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv));
      // The cipher expects ciphertext followed by the tag as one input. A wrong key, IV or tag
      // makes doFinal throw AEADBadTagException, which becomes CipherDecryptionException before
      // output is written.
      byte[] mergeData = concat(Arrays.copyOfRange(input, inputOffset, inputOffset + inputLength), tag);
      byte[] decryptedData = decryptDataCipherGCM.doFinal(mergeData);
      System.arraycopy(decryptedData, 0, output, outputOffset, inputLength);
      return inputLength;
    } catch (GeneralSecurityException ex) {
      throw new CipherDecryptionException(ex);
    }
  }

  /**
   * Allocates through Memory.newByteArray and returns a new array holding a followed by b; neither
   * argument is changed.
   */
  public byte[] concat(byte[] a, byte[] b) {
    int aLen = a.length;
    int bLen = b.length;
    byte[] c= Memory.newByteArray(aLen + bLen);
    System.arraycopy(a, 0, c, 0, aLen);
    System.arraycopy(b, 0, c, aLen, bLen);
    return c;
  }



}
