/*
 * Stands in for the vendor's "lz4" JNI library (liblz4-linux-x64.so, loaded by
 * NativeUtils.loadCrossPlatformLibrary("lz4")). It implements the native compress/decompress of
 * com.jalvelio.lz4.Lz4Compression (and of its twin Lz4CompressionOrig) as raw LZ4 blocks, with no
 * header, using Debian's liblz4:
 *   compress   -> LZ4_compress_default, output capacity = out.length - outOffset
 *   decompress -> LZ4_decompress_safe,  output capacity = out.length - outOffset
 * Both return the number of bytes written. A block that does not fit, or corrupt input, throws
 * IllegalStateException; bad offsets throw ArrayIndexOutOfBoundsException.
 */
#include "jni_common.h"

#include <lz4.h>
#include <stdio.h>

static jint lz4_transform(JNIEnv *env, int compress, jbyteArray in, jint inOffset, jint inLength,
                          jbyteArray out, jint outOffset) {
    if (!jc_check_range(env, in, inOffset, inLength)) {
        return 0;
    }
    jint capacity = jc_remaining(env, out, outOffset);
    if (capacity < 0) {
        return 0;
    }
    /* Critical sections: no JNI calls and no blocking until both arrays are released. */
    jbyte *source = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    if (source == NULL) {
        return 0;
    }
    jbyte *target = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    if (target == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, in, source, JNI_ABORT);
        return 0;
    }
    int result;
    if (compress) {
        result = LZ4_compress_default((const char *) source + inOffset, (char *) target + outOffset,
                                      inLength, capacity);
    } else {
        result = LZ4_decompress_safe((const char *) source + inOffset, (char *) target + outOffset,
                                     inLength, capacity);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, out, target, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, in, source, JNI_ABORT);

    if (compress && result <= 0 && inLength > 0) {
        char message[128];
        snprintf(message, sizeof(message),
                 "LZ4 compression of %d bytes does not fit in %d bytes", (int) inLength,
                 (int) capacity);
        jc_throw(env, "java/lang/IllegalStateException", message);
        return 0;
    }
    if (!compress && result < 0) {
        char message[128];
        snprintf(message, sizeof(message),
                 "LZ4 block of %d bytes is corrupt or larger than %d bytes (error at %d)",
                 (int) inLength, (int) capacity, -result);
        jc_throw(env, "java/lang/IllegalStateException", message);
        return 0;
    }
    return (jint) result;
}

JNIEXPORT jint JNICALL Java_com_jalvelio_lz4_Lz4Compression_compress(
        JNIEnv *env, jobject self, jbyteArray in, jint inOffset, jint inLength, jbyteArray out,
        jint outOffset) {
    return lz4_transform(env, 1, in, inOffset, inLength, out, outOffset);
}

JNIEXPORT jint JNICALL Java_com_jalvelio_lz4_Lz4Compression_decompress(
        JNIEnv *env, jobject self, jbyteArray in, jint inOffset, jint inLength, jbyteArray out,
        jint outOffset) {
    return lz4_transform(env, 0, in, inOffset, inLength, out, outOffset);
}

JNIEXPORT jint JNICALL Java_com_jalvelio_lz4_Lz4CompressionOrig_compress(
        JNIEnv *env, jobject self, jbyteArray in, jint inOffset, jint inLength, jbyteArray out,
        jint outOffset) {
    return lz4_transform(env, 1, in, inOffset, inLength, out, outOffset);
}

JNIEXPORT jint JNICALL Java_com_jalvelio_lz4_Lz4CompressionOrig_decompress(
        JNIEnv *env, jobject self, jbyteArray in, jint inOffset, jint inLength, jbyteArray out,
        jint outOffset) {
    return lz4_transform(env, 0, in, inOffset, inLength, out, outOffset);
}
