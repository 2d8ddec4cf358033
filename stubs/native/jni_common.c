/*
 * Shared JNI helpers for the stand-in native libraries under stubs/native (a5native, lz4,
 * openssl). See jni_common.h.
 */
#define _GNU_SOURCE
#include "jni_common.h"

#include <errno.h>
#include <stdio.h>
#include <string.h>

int jc_throw(JNIEnv *env, const char *className, const char *message) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls == NULL) {
        /* FindClass has raised NoClassDefFoundError already */
        return 0;
    }
    (*env)->ThrowNew(env, cls, message);
    (*env)->DeleteLocalRef(env, cls);
    return 0;
}

void jc_throw_errno(JNIEnv *env, const char *op, const char *path, int err,
                    const char *notSupportedClass, const char *noSuchAttributeClass) {
    char message[4096 + 256];
    char reason[256];
    const char *className = "java/io/IOException";

    /* GNU strerror_r returns the text, which may or may not be stored in reason */
    const char *text = strerror_r(err, reason, sizeof(reason));
    snprintf(message, sizeof(message), "%s %s: %s (errno %d)", op, path == NULL ? "" : path,
             text, err);

    if (notSupportedClass != NULL && (err == EOPNOTSUPP || err == ENOTSUP || err == ENOTTY)) {
        className = notSupportedClass;
    } else if (noSuchAttributeClass != NULL && err == ENODATA) {
        className = noSuchAttributeClass;
    }
    jc_throw(env, className, message);
}

int jc_check_range(JNIEnv *env, jbyteArray array, jint offset, jint length) {
    if (array == NULL) {
        jc_throw(env, "java/lang/NullPointerException", "array");
        return 0;
    }
    jsize size = (*env)->GetArrayLength(env, array);
    if (offset < 0 || length < 0 || offset > size || length > size - offset) {
        char message[128];
        snprintf(message, sizeof(message), "range [%d, %d + %d) outside array of %d bytes",
                 (int) offset, (int) offset, (int) length, (int) size);
        jc_throw(env, "java/lang/ArrayIndexOutOfBoundsException", message);
        return 0;
    }
    return 1;
}

jint jc_remaining(JNIEnv *env, jbyteArray array, jint offset) {
    if (!jc_check_range(env, array, offset, 0)) {
        return -1;
    }
    return (*env)->GetArrayLength(env, array) - offset;
}
