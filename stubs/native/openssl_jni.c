/*
 * Stands in for the vendor's "openssl" JNI library (libopenssl-linux-x64.so, loaded by
 * NativeUtils.loadCrossPlatformLibrary("openssl") from com.jalvelio.security.openssl.Native).
 * It implements the native methods of com.jalvelio.security.openssl on Debian's libcrypto
 * (OpenSSL 3) and zlib:
 *   EVP     AES-256-CBC and AES-256-GCM through EVP_CIPHER_CTX (contexts are pointers in jlongs);
 *           _update/_final return the bytes written or -1 on failure (bad padding, GCM tag
 *           mismatch), which the Java side turns into CipherIntegrityException. GCM takes the IV
 *           at its given length (12 bytes by default, other lengths via EVP_CTRL_GCM_SET_IVLEN)
 *           and the tag through _ctrl (EVP_CTRL_GCM_GET_TAG / EVP_CTRL_GCM_SET_TAG). A null
 *           output buffer in _update_pinned feeds the input as GCM additional data.
 *   MD5, SHA256  EVP_MD_CTX digests; _digest finishes and re-initialises the context, as
 *           MessageDigest.engineDigest must leave the engine reset.
 *   CRC32   zlib's crc32 (the CRC-32 of java.util.zip.CRC32), running value passed in and out.
 */
#include "jni_common.h"

#include <openssl/err.h>
#include <openssl/evp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

/* Throws the named exception with the message and the first queued OpenSSL error, then clears
   the queue. */
static void throw_openssl(JNIEnv *env, const char *className, const char *what) {
    char message[512];
    char reason[256] = "no OpenSSL error queued";
    unsigned long err = ERR_get_error();
    if (err != 0) {
        ERR_error_string_n(err, reason, sizeof(reason));
    }
    ERR_clear_error();
    snprintf(message, sizeof(message), "%s: %s", what, reason);
    jc_throw(env, className, message);
}

static EVP_CIPHER_CTX *cipher_ctx(JNIEnv *env, jlong ctx) {
    if (ctx == 0) {
        jc_throw(env, "java/lang/IllegalStateException", "cipher not yet initialized");
    }
    return (EVP_CIPHER_CTX *) (intptr_t) ctx;
}

/* ---- EVP ciphers ---- */

JNIEXPORT jlong JNICALL Java_com_jalvelio_security_openssl_EVP__1aes_1256_1cbc(JNIEnv *env,
                                                                              jclass cls) {
    return (jlong) (intptr_t) EVP_aes_256_cbc();
}

JNIEXPORT jlong JNICALL Java_com_jalvelio_security_openssl_EVP__1aes_1256_1gcm(JNIEnv *env,
                                                                              jclass cls) {
    return (jlong) (intptr_t) EVP_aes_256_gcm();
}

JNIEXPORT jlong JNICALL Java_com_jalvelio_security_openssl_EVP__1init(
        JNIEnv *env, jclass cls, jlong ctx, jint encrypt, jlong cipher, jbyteArray key,
        jbyteArray iv) {
    const EVP_CIPHER *c = (const EVP_CIPHER *) (intptr_t) cipher;
    if (c == NULL) {
        jc_throw(env, "java/lang/IllegalArgumentException", "no cipher");
        return 0;
    }
    if (key == NULL || iv == NULL) {
        jc_throw(env, "java/lang/NullPointerException", key == NULL ? "key" : "iv");
        return 0;
    }
    jsize keyLength = (*env)->GetArrayLength(env, key);
    jsize ivLength = (*env)->GetArrayLength(env, iv);
    int gcm = EVP_CIPHER_get_mode(c) == EVP_CIPH_GCM_MODE;
    if (keyLength != EVP_CIPHER_get_key_length(c)) {
        char message[96];
        snprintf(message, sizeof(message), "key must be %d bytes, not %d",
                 EVP_CIPHER_get_key_length(c), (int) keyLength);
        jc_throw(env, "java/lang/IllegalArgumentException", message);
        return 0;
    }
    if (gcm ? ivLength < 1 : ivLength != EVP_CIPHER_get_iv_length(c)) {
        char message[96];
        snprintf(message, sizeof(message), "iv of %d bytes does not suit %s", (int) ivLength,
                 EVP_CIPHER_get0_name(c));
        jc_throw(env, "java/lang/IllegalArgumentException", message);
        return 0;
    }

    EVP_CIPHER_CTX *context = (EVP_CIPHER_CTX *) (intptr_t) ctx;
    int created = 0;
    if (context == NULL) {
        context = EVP_CIPHER_CTX_new();
        if (context == NULL) {
            throw_openssl(env, "java/lang/OutOfMemoryError", "EVP_CIPHER_CTX_new");
            return 0;
        }
        created = 1;
    } else {
        /* a reused context starts clean: no key, tag or padding state from the last use */
        EVP_CIPHER_CTX_reset(context);
    }

    unsigned char keyBytes[EVP_MAX_KEY_LENGTH];
    unsigned char *ivBytes = malloc((size_t) ivLength);
    if (ivBytes == NULL) {
        if (created) {
            EVP_CIPHER_CTX_free(context);
        }
        jc_throw(env, "java/lang/OutOfMemoryError", "iv");
        return 0;
    }
    (*env)->GetByteArrayRegion(env, key, 0, keyLength, (jbyte *) keyBytes);
    (*env)->GetByteArrayRegion(env, iv, 0, ivLength, (jbyte *) ivBytes);

    int enc = encrypt ? 1 : 0;
    int ok = EVP_CipherInit_ex(context, c, NULL, NULL, NULL, enc) == 1;
    if (ok && gcm && ivLength != EVP_CIPHER_get_iv_length(c)) {
        ok = EVP_CIPHER_CTX_ctrl(context, EVP_CTRL_GCM_SET_IVLEN, (int) ivLength, NULL) == 1;
    }
    ok = ok && EVP_CipherInit_ex(context, NULL, NULL, keyBytes, ivBytes, enc) == 1;

    OPENSSL_cleanse(keyBytes, sizeof(keyBytes));
    free(ivBytes);
    if (!ok) {
        if (created) {
            EVP_CIPHER_CTX_free(context);
        }
        throw_openssl(env, "java/lang/IllegalStateException", "EVP_CipherInit_ex");
        return 0;
    }
    return (jlong) (intptr_t) context;
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_EVP__1set_1padding(JNIEnv *env,
                                                                            jclass cls, jlong ctx,
                                                                            jint padding) {
    EVP_CIPHER_CTX *context = cipher_ctx(env, ctx);
    if (context != NULL) {
        EVP_CIPHER_CTX_set_padding(context, padding ? 1 : 0);
    }
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_EVP__1free(JNIEnv *env, jclass cls,
                                                                    jlong ctx) {
    EVP_CIPHER_CTX_free((EVP_CIPHER_CTX *) (intptr_t) ctx);
}

/* Array access for the plain (copying) and the pinned (critical, no copy) native variants. */
static jbyte *get_bytes(JNIEnv *env, jbyteArray array, int pinned) {
    return pinned ? (*env)->GetPrimitiveArrayCritical(env, array, NULL)
                  : (*env)->GetByteArrayElements(env, array, NULL);
}

static void release_bytes(JNIEnv *env, jbyteArray array, jbyte *bytes, int pinned, int mode) {
    if (pinned) {
        (*env)->ReleasePrimitiveArrayCritical(env, array, bytes, mode);
    } else {
        (*env)->ReleaseByteArrayElements(env, array, bytes, mode);
    }
}

/*
 * Runs EVP_CipherUpdate (final == 0) or EVP_CipherFinal_ex (final != 0) into output[outputOffset..].
 * OpenSSL may write up to one block more than it is given; when the room left in the output array
 * is smaller than that worst case, the bytes go through a scratch buffer and must then fit.
 * Returns the bytes written, or -1 when OpenSSL reports a failure.
 */
static jint cipher_step(JNIEnv *env, jlong ctx, int final, jbyteArray input, jint inputOffset,
                        jint inputLength, jbyteArray output, jint outputOffset, int pinned) {
    EVP_CIPHER_CTX *context = cipher_ctx(env, ctx);
    if (context == NULL) {
        return -1;
    }
    int aad = !final && output == NULL;
    if (aad && EVP_CIPHER_CTX_get_mode(context) != EVP_CIPH_GCM_MODE) {
        jc_throw(env, "java/lang/NullPointerException", "output");
        return -1;
    }
    if (!final && !jc_check_range(env, input, inputOffset, inputLength)) {
        return -1;
    }
    jint room = 0;
    if (!aad) {
        room = jc_remaining(env, output, outputOffset);
        if (room < 0) {
            return -1;
        }
    }
    int blockSize = EVP_CIPHER_CTX_get_block_size(context);
    long worstCase = (final ? 0L : (long) inputLength) + blockSize;
    int direct = aad || room >= worstCase;
    unsigned char *scratch = NULL;
    if (!direct) {
        scratch = malloc((size_t) worstCase);
        if (scratch == NULL) {
            jc_throw(env, "java/lang/OutOfMemoryError", "cipher scratch buffer");
            return -1;
        }
    }

    jbyte *in = final ? NULL : get_bytes(env, input, pinned);
    jbyte *out = direct && !aad ? get_bytes(env, output, pinned) : NULL;
    if ((!final && in == NULL) || (direct && !aad && out == NULL)) {
        if (in != NULL) {
            release_bytes(env, input, in, pinned, JNI_ABORT);
        }
        free(scratch);
        return -1;
    }

    unsigned char *target = aad ? NULL
                          : direct ? (unsigned char *) out + outputOffset : scratch;
    int written = 0;
    int ok;
    if (final) {
        ok = EVP_CipherFinal_ex(context, target, &written) == 1;
    } else {
        ok = EVP_CipherUpdate(context, target, &written,
                              (const unsigned char *) in + inputOffset, (int) inputLength) == 1;
    }

    if (out != NULL) {
        release_bytes(env, output, out, pinned, 0);
    }
    if (in != NULL) {
        release_bytes(env, input, in, pinned, JNI_ABORT);
    }
    if (!ok) {
        /* e.g. GCM tag mismatch or bad CBC padding: reported to Java as -1 */
        ERR_clear_error();
        free(scratch);
        return -1;
    }
    if (!direct) {
        if (written > room) {
            OPENSSL_cleanse(scratch, (size_t) worstCase);
            free(scratch);
            char message[128];
            snprintf(message, sizeof(message), "cipher output of %d bytes exceeds the %d left",
                     written, (int) room);
            jc_throw(env, "java/lang/ArrayIndexOutOfBoundsException", message);
            return -1;
        }
        (*env)->SetByteArrayRegion(env, output, outputOffset, written, (const jbyte *) scratch);
        OPENSSL_cleanse(scratch, (size_t) worstCase);
        free(scratch);
    }
    return (jint) written;
}

JNIEXPORT jint JNICALL Java_com_jalvelio_security_openssl_EVP__1update(
        JNIEnv *env, jclass cls, jlong ctx, jbyteArray input, jint inputOffset, jint inputLength,
        jbyteArray output, jint outputOffset) {
    return cipher_step(env, ctx, 0, input, inputOffset, inputLength, output, outputOffset, 0);
}

JNIEXPORT jint JNICALL Java_com_jalvelio_security_openssl_EVP__1final(
        JNIEnv *env, jclass cls, jlong ctx, jbyteArray output, jint outputOffset) {
    return cipher_step(env, ctx, 1, NULL, 0, 0, output, outputOffset, 0);
}

JNIEXPORT jint JNICALL Java_com_jalvelio_security_openssl_EVP__1update_1pinned(
        JNIEnv *env, jclass cls, jlong ctx, jbyteArray input, jint inputOffset, jint inputLength,
        jbyteArray output, jint outputOffset) {
    return cipher_step(env, ctx, 0, input, inputOffset, inputLength, output, outputOffset, 1);
}

JNIEXPORT jint JNICALL Java_com_jalvelio_security_openssl_EVP__1final_1pinned(
        JNIEnv *env, jclass cls, jlong ctx, jbyteArray output, jint outputOffset) {
    return cipher_step(env, ctx, 1, NULL, 0, 0, output, outputOffset, 1);
}

/*
 * EVP_CIPHER_CTX_ctrl for the GCM controls the Java side names. The tag array is read for
 * SET_TAG and filled for GET_TAG. The Java callers ignore the result, so a refused control
 * (wrong tag length, tag asked before doFinal) throws IllegalStateException instead of leaving
 * a wrong tag behind.
 */
JNIEXPORT jint JNICALL Java_com_jalvelio_security_openssl_EVP__1ctrl(
        JNIEnv *env, jclass cls, jlong ctx, jint type, jint length, jbyteArray tag) {
    EVP_CIPHER_CTX *context = cipher_ctx(env, ctx);
    if (context == NULL) {
        return 0;
    }
    if (type != EVP_CTRL_GCM_GET_TAG && type != EVP_CTRL_GCM_SET_TAG
            && type != EVP_CTRL_GCM_SET_IVLEN) {
        char message[64];
        snprintf(message, sizeof(message), "unsupported cipher control 0x%x", (unsigned) type);
        jc_throw(env, "java/lang/IllegalArgumentException", message);
        return 0;
    }
    unsigned char buffer[16];
    unsigned char *data = NULL;
    if (type != EVP_CTRL_GCM_SET_IVLEN) {
        if (!jc_check_range(env, tag, 0, length)) {
            return 0;
        }
        if (length < 1 || length > (jint) sizeof(buffer)) {
            jc_throw(env, "java/lang/IllegalArgumentException", "GCM tag must be 1 to 16 bytes");
            return 0;
        }
        data = buffer;
        if (type == EVP_CTRL_GCM_SET_TAG) {
            (*env)->GetByteArrayRegion(env, tag, 0, length, (jbyte *) buffer);
        }
    }
    int result = EVP_CIPHER_CTX_ctrl(context, (int) type, (int) length, data);
    if (result <= 0) {
        throw_openssl(env, "java/lang/IllegalStateException", "EVP_CIPHER_CTX_ctrl");
        return result;
    }
    if (type == EVP_CTRL_GCM_GET_TAG) {
        (*env)->SetByteArrayRegion(env, tag, 0, length, (const jbyte *) buffer);
    }
    return result;
}

/* ---- message digests (MD5, SHA256) ---- */

static jlong digest_new(JNIEnv *env, const EVP_MD *md) {
    EVP_MD_CTX *context = EVP_MD_CTX_new();
    if (context == NULL) {
        throw_openssl(env, "java/lang/OutOfMemoryError", "EVP_MD_CTX_new");
        return 0;
    }
    if (EVP_DigestInit_ex(context, md, NULL) != 1) {
        EVP_MD_CTX_free(context);
        throw_openssl(env, "java/lang/IllegalStateException", "EVP_DigestInit_ex");
        return 0;
    }
    return (jlong) (intptr_t) context;
}

static void digest_reset(JNIEnv *env, jlong ctx, const EVP_MD *md) {
    if (EVP_DigestInit_ex((EVP_MD_CTX *) (intptr_t) ctx, md, NULL) != 1) {
        throw_openssl(env, "java/lang/IllegalStateException", "EVP_DigestInit_ex");
    }
}

static void digest_update(JNIEnv *env, jlong ctx, const jbyte *data, size_t length) {
    if (EVP_DigestUpdate((EVP_MD_CTX *) (intptr_t) ctx, data, length) != 1) {
        throw_openssl(env, "java/lang/IllegalStateException", "EVP_DigestUpdate");
    }
}

static void digest_update_array(JNIEnv *env, jlong ctx, jbyteArray input, jint offset,
                                jint length) {
    if (!jc_check_range(env, input, offset, length)) {
        return;
    }
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    if (bytes == NULL) {
        return;
    }
    int ok = EVP_DigestUpdate((EVP_MD_CTX *) (intptr_t) ctx, bytes + offset, (size_t) length);
    (*env)->ReleasePrimitiveArrayCritical(env, input, bytes, JNI_ABORT);
    if (ok != 1) {
        throw_openssl(env, "java/lang/IllegalStateException", "EVP_DigestUpdate");
    }
}

/* Writes the digest into output and starts the context over with md. */
static void digest_finish(JNIEnv *env, jlong ctx, const EVP_MD *md, jbyteArray output) {
    EVP_MD_CTX *context = (EVP_MD_CTX *) (intptr_t) ctx;
    unsigned char value[EVP_MAX_MD_SIZE];
    unsigned int length = 0;
    if (EVP_DigestFinal_ex(context, value, &length) != 1) {
        throw_openssl(env, "java/lang/IllegalStateException", "EVP_DigestFinal_ex");
        return;
    }
    if (!jc_check_range(env, output, 0, (jint) length)) {
        return;
    }
    (*env)->SetByteArrayRegion(env, output, 0, (jsize) length, (const jbyte *) value);
    digest_reset(env, ctx, md);
}

JNIEXPORT jlong JNICALL Java_com_jalvelio_security_openssl_MD5__1init(JNIEnv *env, jobject self) {
    return digest_new(env, EVP_md5());
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_MD5__1release(JNIEnv *env,
                                                                       jobject self, jlong ctx) {
    EVP_MD_CTX_free((EVP_MD_CTX *) (intptr_t) ctx);
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_MD5__1reset(JNIEnv *env, jobject self,
                                                                     jlong ctx) {
    digest_reset(env, ctx, EVP_md5());
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_MD5__1digest(JNIEnv *env, jobject self,
                                                                      jlong ctx,
                                                                      jbyteArray output) {
    digest_finish(env, ctx, EVP_md5(), output);
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_MD5__1update__JB(JNIEnv *env,
                                                                          jobject self, jlong ctx,
                                                                          jbyte input) {
    digest_update(env, ctx, &input, 1);
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_MD5__1update__J_3BII(
        JNIEnv *env, jobject self, jlong ctx, jbyteArray input, jint offset, jint length) {
    digest_update_array(env, ctx, input, offset, length);
}

JNIEXPORT jlong JNICALL Java_com_jalvelio_security_openssl_SHA256__1EVP_1sha256(JNIEnv *env,
                                                                               jclass cls) {
    return (jlong) (intptr_t) EVP_sha256();
}

JNIEXPORT jlong JNICALL Java_com_jalvelio_security_openssl_SHA256__1init(JNIEnv *env,
                                                                        jobject self, jlong md) {
    return digest_new(env, (const EVP_MD *) (intptr_t) md);
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_SHA256__1release(JNIEnv *env,
                                                                          jobject self,
                                                                          jlong ctx) {
    EVP_MD_CTX_free((EVP_MD_CTX *) (intptr_t) ctx);
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_SHA256__1reset(JNIEnv *env,
                                                                        jobject self, jlong ctx,
                                                                        jlong md) {
    digest_reset(env, ctx, (const EVP_MD *) (intptr_t) md);
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_SHA256__1digest(JNIEnv *env,
                                                                         jobject self, jlong ctx,
                                                                         jlong md,
                                                                         jbyteArray output) {
    digest_finish(env, ctx, (const EVP_MD *) (intptr_t) md, output);
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_SHA256__1update__JB(JNIEnv *env,
                                                                             jobject self,
                                                                             jlong ctx,
                                                                             jbyte input) {
    digest_update(env, ctx, &input, 1);
}

JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_SHA256__1update__J_3BII(
        JNIEnv *env, jobject self, jlong ctx, jbyteArray input, jint offset, jint length) {
    digest_update_array(env, ctx, input, offset, length);
}

/* ---- CRC32 ---- */

JNIEXPORT jint JNICALL Java_com_jalvelio_security_openssl_CRC32__1update__IB(JNIEnv *env,
                                                                            jobject self,
                                                                            jint crc,
                                                                            jbyte input) {
    unsigned char byte = (unsigned char) input;
    return (jint) crc32((uLong) (uint32_t) crc, &byte, 1);
}

JNIEXPORT jint JNICALL Java_com_jalvelio_security_openssl_CRC32__1update__I_3BII(
        JNIEnv *env, jobject self, jint crc, jbyteArray input, jint offset, jint length) {
    if (!jc_check_range(env, input, offset, length)) {
        return crc;
    }
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    if (bytes == NULL) {
        return crc;
    }
    uLong result = crc32((uLong) (uint32_t) crc, (const Bytef *) bytes + offset, (uInt) length);
    (*env)->ReleasePrimitiveArrayCritical(env, input, bytes, JNI_ABORT);
    return (jint) (uint32_t) result;
}
