/*
 * Implements SecurityService on the JCA: AES-GCM encryption and decryption of caller byte ranges
 * with a separate 16-byte tag, plus random 12-byte IVs and random key creation. All randomness is
 * drawn from the given SecureRandom. The key table and key list operations are handed straight to
 * the injected KeySecuritySupport. The two GCM ciphers are pinned to the SunJCE provider and
 * re-initialised on every call, so one instance must not serve overlapping calls.
 */
package com.jalvelio.security.jce;

import com.jalvelio.security.CipherDecryptionException;
import com.jalvelio.security.CipherEncryptionException;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.security.KeySecuritySupport;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JCESecurityService implements SecurityService {

  // Constants
  private static final int GCM_IV_LENGTH = 12;
  /**
   * Package-visible so JCEKeySecurityService uses the same tag size; 16 bytes is 128 bits in
   * GCMParameterSpec.
   */
  final static int GCM_TAG_LENGTH = 16;

  // Fields
  private final SecureRandom random;
  private final Cipher encryptDataCipherGCM;
  private final Cipher decryptDataCipherGCM;
  private final KeySecuritySupport keySecuritySupport;

  public JCESecurityService(final SecureRandom random, final KeySecuritySupport keySecuritySupport) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchProviderException {

    Preconditions.checkNotNull(random, "random");

    this.random = random;
    this.encryptDataCipherGCM = Cipher.getInstance("AES_256/GCM/NoPadding", "SunJCE");
    this.decryptDataCipherGCM = Cipher.getInstance("AES_256/GCM/NoPadding", "SunJCE");
    this.keySecuritySupport = keySecuritySupport;

  }

  @Override
  public SecureKey createRandomKey() {
    return SecureKey.createRandom(random);
  }

  @Override
  public byte[] nextIvGCM(final byte[] iv) {
    Preconditions.checkNotNull(iv, "iv");
    Preconditions.checkArgument(iv.length == GCM_IV_LENGTH, "GCM iv must be 12 bytes");
    random.nextBytes(iv);
    return iv;
  }

  @Override
  public int encryptGCM(final SecureKey key, final byte[] iv, final byte[] tag, final byte[] input, int inputOffset, final int inputLength, final byte[] output, final int outputOffset) throws CipherEncryptionException {

    try {
      // SunJCE refuses to initialise GCM encryption with the same key and IV as its previous
      // encryption, so reusing an IV is reported as CipherEncryptionException.
      encryptDataCipherGCM.init(Cipher.ENCRYPT_MODE,
              new SecretKeySpec(key.getKey(), "AES"),
              new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv));
      byte[] encryptedData = encryptDataCipherGCM.doFinal(input, inputOffset, inputLength);
      // doFinal returns ciphertext plus tag. For example, 100 input bytes yield 116: 100 go to
      // output at outputOffset, the last 16 go to tag, and 100 is returned.
      System.arraycopy(encryptedData, 0, output, outputOffset, encryptedData.length - GCM_TAG_LENGTH);
      System.arraycopy(encryptedData, encryptedData.length - GCM_TAG_LENGTH, tag, 0, GCM_TAG_LENGTH);
      return encryptedData.length - GCM_TAG_LENGTH;
    } catch (GeneralSecurityException ex) {
      throw new CipherEncryptionException(ex);
    }
  }

  @Override
  public int decryptGCM(final SecureKey key, final byte[] iv, byte[] tag, final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset) throws CipherDecryptionException {

    try {
      decryptDataCipherGCM.init(Cipher.DECRYPT_MODE,
              new SecretKeySpec(key.getKey(), "AES"),
              new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv));
      // Ciphertext goes in through update and the tag through doFinal. The count adds up both
      // calls, since the cipher may hold output back until the tag is verified. A bad tag throws
      // AEADBadTagException, which is wrapped as CipherDecryptionException.
      int length = decryptDataCipherGCM.update(input, inputOffset, inputLength, output, outputOffset);
      length += decryptDataCipherGCM.doFinal(tag, 0, tag.length, output, outputOffset + length);
      return length;
    } catch (GeneralSecurityException ex) {
      throw new CipherDecryptionException(ex);
    }
  }


  @Override
  public byte[] encryptKeyTable(final SecureKey key, final ImmutableList<SecureKey> keys) throws CipherEncryptionException {

    // These key operations only delegate and add no checks of their own.
    return keySecuritySupport.encryptKeyTable(key, keys);

  }

  @Override
  public byte[] encryptKeyList(final SecureKey key, final ImmutableList<SecureKey> keys) throws CipherEncryptionException {

    return keySecuritySupport.encryptKeyList(key, keys);

  }

  @Override
  public boolean checkKey(final byte[] keyTable, final int keyTableLength, final SecureKey key) throws CipherDecryptionException {

    return keySecuritySupport.checkKey(keyTable, keyTableLength, key);

  }

  @Override
  public Optional<SecureKey> decryptKey(final byte[] keyTable, final int keyTableLength, final SecureKey key) throws CipherDecryptionException {

    return keySecuritySupport.decryptKey(keyTable, keyTableLength, key);

  }

  @Override
  public ImmutableList<SecureKey> decryptKeyList(final SecureKey key, final byte[] input, final short count) throws CipherDecryptionException {

    return keySecuritySupport.decryptKeyList(key, input, count);

  }

  @Override
  public void close() {

  }

  @Override
  public byte[] changeKey(final byte[] keyTable, final int keyTableLength, final SecureKey oldKey, final SecureKey newKey) throws KeyNotFoundException, CipherDecryptionException, CipherEncryptionException {

    return keySecuritySupport.changeKey(keyTable, keyTableLength, oldKey, newKey);

  }

}
