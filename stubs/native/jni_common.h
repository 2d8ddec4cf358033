/*
 * Shared JNI helpers for the stand-in native libraries under stubs/native (a5native, lz4,
 * openssl): raising Java exceptions and checking array ranges. Compiled into each library
 * from jni_common.c.
 */
#ifndef STUBS_NATIVE_JNI_COMMON_H
#define STUBS_NATIVE_JNI_COMMON_H

#include <jni.h>

/* Throws a new exception of the named class with the message; returns 0 for "nothing done". */
int jc_throw(JNIEnv *env, const char *className, const char *message);

/*
 * Throws an IOException-type exception for a failed call: "<op> <path>: <strerror(err)>".
 * errno values for "not supported" give OperationNotSupportedException, ENODATA gives
 * NoSuchAttributeException when those classes are named (may be NULL), otherwise IOException.
 */
void jc_throw_errno(JNIEnv *env, const char *op, const char *path, int err,
                    const char *notSupportedClass, const char *noSuchAttributeClass);

/*
 * Checks that [offset, offset + length) lies inside the array; throws
 * ArrayIndexOutOfBoundsException (or NullPointerException for a null array) and returns 0 if not.
 */
int jc_check_range(JNIEnv *env, jbyteArray array, jint offset, jint length);

/* Bytes available in the array from offset on, or -1 (with an exception raised) if invalid. */
jint jc_remaining(JNIEnv *env, jbyteArray array, jint offset);

#endif
