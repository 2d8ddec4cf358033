/*
 * Stands in for the vendor's Linux "a5native" JNI library (liba5native-linux-x64.so, loaded by
 * NativeUtils.loadLinuxLibrary("a5native")). It implements the native methods of
 *   com.talrotro.linux.system.SystemUtil         getHostName, getPageSize
 *   com.talrotro.linux.system.NativeFileSystemUtil stat, chmod, chown, mknod, mkfifo, utimes,
 *                                                 sync/syncfs, inode flags, extended attributes
 *   com.jalvelio.host.linux.LinuxSysInfo         sysinfo (total RAM in bytes in slot 0)
 * by calling glibc. Failures throw java.io.IOException with the errno text;
 * EOPNOTSUPP/ENOTSUP/ENOTTY throw com.talrotro.linux.system.OperationNotSupportedException and
 * ENODATA throws com.talrotro.linux.system.NoSuchAttributeException.
 * The x86 CPUID method of com.talrotro.host.cpu.x86.DefaultCpuIdService is not provided.
 */
#define _GNU_SOURCE
#include "jni_common.h"

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <linux/fs.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <sys/sysinfo.h>
#include <sys/sysmacros.h>
#include <sys/types.h>
#include <sys/xattr.h>
#include <unistd.h>

#define NOT_SUPPORTED_EXCEPTION "com/talrotro/linux/system/OperationNotSupportedException"
#define NO_SUCH_ATTRIBUTE_EXCEPTION "com/talrotro/linux/system/NoSuchAttributeException"

static void throw_errno(JNIEnv *env, const char *op, const char *path, int err) {
    jc_throw_errno(env, op, path, err, NOT_SUPPORTED_EXCEPTION, NO_SUCH_ATTRIBUTE_EXCEPTION);
}

/* Copies a Java byte[] into a new NUL-terminated buffer; NULL (exception raised) on failure. */
static char *byte_array_to_cstring(JNIEnv *env, jbyteArray array, const char *what) {
    if (array == NULL) {
        jc_throw(env, "java/lang/NullPointerException", what);
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, array);
    char *result = malloc((size_t) length + 1);
    if (result == NULL) {
        jc_throw(env, "java/lang/OutOfMemoryError", what);
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) result);
    result[length] = '\0';
    if (memchr(result, '\0', (size_t) length) != NULL) {
        free(result);
        jc_throw(env, "java/lang/IllegalArgumentException", "NUL byte inside a name");
        return NULL;
    }
    return result;
}

/*
 * Encodes a path string the way java.io/java.nio do (the sun.jnu.encoding charset) into a new
 * NUL-terminated buffer; NULL (exception raised) on failure.
 */
static char *path_to_cstring(JNIEnv *env, jstring path) {
    if (path == NULL) {
        jc_throw(env, "java/lang/NullPointerException", "path");
        return NULL;
    }
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) {
        return NULL;
    }
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "sun.jnu.encoding");
    if (getProperty == NULL || key == NULL) {
        return NULL;
    }
    jstring encoding = (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    if (encoding == NULL) {
        encoding = (*env)->NewStringUTF(env, "UTF-8");
    }
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes",
                                             "(Ljava/lang/String;)[B");
    if (getBytes == NULL) {
        return NULL;
    }
    jbyteArray bytes = (*env)->CallObjectMethod(env, path, getBytes, encoding);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    char *result = byte_array_to_cstring(env, bytes, "path");
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, encoding);
    (*env)->DeleteLocalRef(env, key);
    return result;
}

/* True when the LinkOption... array holds LinkOption.NOFOLLOW_LINKS. */
static int is_nofollow(JNIEnv *env, jobjectArray options) {
    if (options == NULL) {
        return 0;
    }
    jclass linkOption = (*env)->FindClass(env, "java/nio/file/LinkOption");
    if (linkOption == NULL) {
        return -1;
    }
    jfieldID field = (*env)->GetStaticFieldID(env, linkOption, "NOFOLLOW_LINKS",
                                              "Ljava/nio/file/LinkOption;");
    if (field == NULL) {
        return -1;
    }
    jobject nofollow = (*env)->GetStaticObjectField(env, linkOption, field);
    int found = 0;
    jsize count = (*env)->GetArrayLength(env, options);
    for (jsize i = 0; i < count && !found; i++) {
        jobject option = (*env)->GetObjectArrayElement(env, options, i);
        found = (*env)->IsSameObject(env, option, nofollow);
        (*env)->DeleteLocalRef(env, option);
    }
    return found;
}

/* Reads getMajor()/getMinor() of a com.talrotro.shared.linux.system.DeviceNumber. */
static int device_number(JNIEnv *env, jobject deviceNumber, dev_t *result) {
    if (deviceNumber == NULL) {
        jc_throw(env, "java/lang/NullPointerException", "deviceNumber");
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, deviceNumber);
    jmethodID getMajor = (*env)->GetMethodID(env, cls, "getMajor", "()I");
    jmethodID getMinor = (*env)->GetMethodID(env, cls, "getMinor", "()I");
    if (getMajor == NULL || getMinor == NULL) {
        return 0;
    }
    jint major = (*env)->CallIntMethod(env, deviceNumber, getMajor);
    jint minor = (*env)->CallIntMethod(env, deviceNumber, getMinor);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    *result = makedev((unsigned int) major, (unsigned int) minor);
    return 1;
}

/* ---- com.talrotro.linux.system.SystemUtil ---- */

JNIEXPORT jstring JNICALL Java_com_talrotro_linux_system_SystemUtil_getHostName(JNIEnv *env,
                                                                               jclass cls) {
    char name[HOST_NAME_MAX + 1];
    if (gethostname(name, sizeof(name)) != 0) {
        throw_errno(env, "gethostname", NULL, errno);
        return NULL;
    }
    name[HOST_NAME_MAX] = '\0';
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jlong JNICALL Java_com_talrotro_linux_system_SystemUtil_getPageSize(JNIEnv *env,
                                                                             jclass cls) {
    long size = sysconf(_SC_PAGESIZE);
    if (size <= 0) {
        throw_errno(env, "sysconf(_SC_PAGESIZE)", NULL, errno);
        return 0;
    }
    return (jlong) size;
}

/* ---- com.jalvelio.host.linux.LinuxSysInfo ---- */

/* Fills slot 0 with the total RAM in bytes; returns 0 on success, else the errno value. */
JNIEXPORT jint JNICALL Java_com_jalvelio_host_linux_LinuxSysInfo_sysinfo(JNIEnv *env, jclass cls,
                                                                         jlongArray out) {
    struct sysinfo info;
    if (out == NULL || (*env)->GetArrayLength(env, out) < 1) {
        return EINVAL;
    }
    if (sysinfo(&info) != 0) {
        return errno;
    }
    jlong totalMemory = (jlong) info.totalram * (jlong) info.mem_unit;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &totalMemory);
    return 0;
}

/* ---- com.talrotro.linux.system.NativeFileSystemUtil ---- */

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_setLastModified(
        JNIEnv *env, jclass cls, jstring path, jlong lastModified, jobjectArray options) {
    int nofollow = is_nofollow(env, options);
    char *p = nofollow < 0 ? NULL : path_to_cstring(env, path);
    if (p == NULL) {
        return;
    }
    /* The access time is left as it is; only the modification time is set. */
    jlong seconds = lastModified / 1000;
    jlong millis = lastModified % 1000;
    if (millis < 0) {
        seconds -= 1;
        millis += 1000;
    }
    struct timespec times[2];
    times[0].tv_sec = 0;
    times[0].tv_nsec = UTIME_OMIT;
    times[1].tv_sec = (time_t) seconds;
    times[1].tv_nsec = (long) millis * 1000000L;
    if (utimensat(AT_FDCWD, p, times, nofollow ? AT_SYMLINK_NOFOLLOW : 0) != 0) {
        throw_errno(env, "utimensat", p, errno);
    }
    free(p);
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_sync(JNIEnv *env,
                                                                               jclass cls) {
    sync();
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_syncFs(JNIEnv *env,
                                                                                 jclass cls,
                                                                                 jstring path) {
    char *p = path_to_cstring(env, path);
    if (p == NULL) {
        return;
    }
    int fd = open(p, O_RDONLY | O_NONBLOCK | O_NOCTTY | O_CLOEXEC);
    if (fd < 0) {
        throw_errno(env, "open", p, errno);
    } else {
        if (syncfs(fd) != 0) {
            throw_errno(env, "syncfs", p, errno);
        }
        close(fd);
    }
    free(p);
}

static const char *file_type_name(mode_t mode) {
    switch (mode & S_IFMT) {
        case S_IFREG: return "FILE";
        case S_IFDIR: return "DIRECTORY";
        case S_IFBLK: return "BLOCK_DEVICE";
        case S_IFCHR: return "CHARACTER_DEVICE";
        case S_IFIFO: return "FIFO";
        case S_IFLNK: return "SYMBOLIC_LINK";
        case S_IFSOCK: return "SOCKET";
        default: return "UNKNOWN";
    }
}

static jlong to_millis(struct timespec ts) {
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT jobject JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_stat(
        JNIEnv *env, jclass cls, jstring path, jobjectArray options) {
    int nofollow = is_nofollow(env, options);
    char *p = nofollow < 0 ? NULL : path_to_cstring(env, path);
    if (p == NULL) {
        return NULL;
    }
    struct stat st;
    int rc = nofollow ? lstat(p, &st) : stat(p, &st);
    if (rc != 0) {
        throw_errno(env, nofollow ? "lstat" : "stat", p, errno);
        free(p);
        return NULL;
    }
    free(p);

    jclass typeClass = (*env)->FindClass(env, "com/talrotro/linux/system/NativeFileStat$Type");
    if (typeClass == NULL) {
        return NULL;
    }
    jfieldID typeField = (*env)->GetStaticFieldID(env, typeClass, file_type_name(st.st_mode),
                                                  "Lcom/talrotro/linux/system/NativeFileStat$Type;");
    if (typeField == NULL) {
        return NULL;
    }
    jobject type = (*env)->GetStaticObjectField(env, typeClass, typeField);

    jclass statClass = (*env)->FindClass(env, "com/talrotro/linux/system/NativeFileStat");
    if (statClass == NULL) {
        return NULL;
    }
    jmethodID constructor = (*env)->GetMethodID(
            env, statClass, "<init>",
            "(Lcom/talrotro/linux/system/NativeFileStat$Type;IIIJJJJJJIIII)V");
    if (constructor == NULL) {
        return NULL;
    }
    /* mode keeps the file type bits, as st_mode does (e.g. 0100644) */
    return (*env)->NewObject(env, statClass, constructor, type,
                             (jint) st.st_uid, (jint) st.st_gid, (jint) st.st_mode,
                             (jlong) st.st_size,
                             to_millis(st.st_ctim), to_millis(st.st_mtim), to_millis(st.st_atim),
                             (jlong) st.st_nlink, (jlong) st.st_ino,
                             (jint) major(st.st_dev), (jint) minor(st.st_dev),
                             (jint) major(st.st_rdev), (jint) minor(st.st_rdev));
}

static void make_node(JNIEnv *env, jstring path, mode_t type, jint mode, jobject deviceNumber) {
    dev_t device = 0;
    if (deviceNumber != NULL || type != S_IFIFO) {
        if (!device_number(env, deviceNumber, &device)) {
            return;
        }
    }
    char *p = path_to_cstring(env, path);
    if (p == NULL) {
        return;
    }
    /* Callers may pass a full st_mode; only the permission bits are taken from it. */
    if (mknod(p, type | ((mode_t) mode & 07777), device) != 0) {
        throw_errno(env, type == S_IFIFO ? "mkfifo" : "mknod", p, errno);
    }
    free(p);
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_mknodBlock(
        JNIEnv *env, jclass cls, jstring path, jint mode, jobject deviceNumber) {
    make_node(env, path, S_IFBLK, mode, deviceNumber);
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_mknodCharacter(
        JNIEnv *env, jclass cls, jstring path, jint mode, jobject deviceNumber) {
    make_node(env, path, S_IFCHR, mode, deviceNumber);
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_mkfifo(
        JNIEnv *env, jclass cls, jstring path, jint mode) {
    make_node(env, path, S_IFIFO, mode, NULL);
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_chmod(
        JNIEnv *env, jclass cls, jstring path, jint mode) {
    char *p = path_to_cstring(env, path);
    if (p == NULL) {
        return;
    }
    if (chmod(p, (mode_t) mode & 07777) != 0) {
        throw_errno(env, "chmod", p, errno);
    }
    free(p);
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_chown(
        JNIEnv *env, jclass cls, jstring path, jint uid, jint gid, jobjectArray options) {
    int nofollow = is_nofollow(env, options);
    char *p = nofollow < 0 ? NULL : path_to_cstring(env, path);
    if (p == NULL) {
        return;
    }
    int rc = nofollow ? lchown(p, (uid_t) uid, (gid_t) gid) : chown(p, (uid_t) uid, (gid_t) gid);
    if (rc != 0) {
        throw_errno(env, nofollow ? "lchown" : "chown", p, errno);
    }
    free(p);
}

/*
 * Opens a path for the inode flag ioctls the way lsattr/chattr do: only regular files and
 * directories carry the flags, anything else (links, devices, FIFOs, sockets) is "not supported".
 * Returns the descriptor, or -1 with an exception raised.
 */
static int open_for_flags(JNIEnv *env, const char *p) {
    struct stat st;
    if (lstat(p, &st) != 0) {
        throw_errno(env, "lstat", p, errno);
        return -1;
    }
    if (!S_ISREG(st.st_mode) && !S_ISDIR(st.st_mode)) {
        throw_errno(env, "inode flags of", p, EOPNOTSUPP);
        return -1;
    }
    int fd = open(p, O_RDONLY | O_NONBLOCK | O_NOFOLLOW | O_NOCTTY | O_CLOEXEC);
    if (fd < 0) {
        throw_errno(env, "open", p, errno);
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_getAttributes(
        JNIEnv *env, jclass cls, jstring path) {
    char *p = path_to_cstring(env, path);
    if (p == NULL) {
        return 0;
    }
    int flags = 0;
    int fd = open_for_flags(env, p);
    if (fd >= 0) {
        /* the kernel reads and writes an int here, whatever the ioctl number says */
        if (ioctl(fd, FS_IOC_GETFLAGS, &flags) != 0) {
            throw_errno(env, "ioctl(FS_IOC_GETFLAGS)", p, errno);
        }
        close(fd);
    }
    free(p);
    return (jint) flags;
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_setAttributes(
        JNIEnv *env, jclass cls, jstring path, jint attributes) {
    char *p = path_to_cstring(env, path);
    if (p == NULL) {
        return;
    }
    int flags = (int) attributes;
    int fd = open_for_flags(env, p);
    if (fd >= 0) {
        if (ioctl(fd, FS_IOC_SETFLAGS, &flags) != 0) {
            throw_errno(env, "ioctl(FS_IOC_SETFLAGS)", p, errno);
        }
        close(fd);
    }
    free(p);
}

/*
 * Reads one attribute value into a new buffer, growing it while the value grows under us.
 * Returns the length, -1 with errno set on failure; *out is malloc'd on success.
 */
static ssize_t read_xattr(const char *p, const char *name, int nofollow, char **out) {
    for (;;) {
        ssize_t size = nofollow ? lgetxattr(p, name, NULL, 0) : getxattr(p, name, NULL, 0);
        if (size < 0) {
            return -1;
        }
        char *buffer = malloc(size > 0 ? (size_t) size : 1);
        if (buffer == NULL) {
            errno = ENOMEM;
            return -1;
        }
        ssize_t length = nofollow ? lgetxattr(p, name, buffer, (size_t) size)
                                  : getxattr(p, name, buffer, (size_t) size);
        if (length >= 0) {
            *out = buffer;
            return length;
        }
        free(buffer);
        if (errno != ERANGE) {
            return -1;
        }
    }
}

/* Lists the attribute names (NUL-separated) into a new buffer; -1 with errno on failure. */
static ssize_t list_xattrs(const char *p, int nofollow, char **out) {
    for (;;) {
        ssize_t size = nofollow ? llistxattr(p, NULL, 0) : listxattr(p, NULL, 0);
        if (size < 0) {
            return -1;
        }
        char *buffer = malloc(size > 0 ? (size_t) size : 1);
        if (buffer == NULL) {
            errno = ENOMEM;
            return -1;
        }
        ssize_t length = nofollow ? llistxattr(p, buffer, (size_t) size)
                                  : listxattr(p, buffer, (size_t) size);
        if (length >= 0) {
            *out = buffer;
            return length;
        }
        free(buffer);
        if (errno != ERANGE) {
            return -1;
        }
    }
}

static jbyteArray new_byte_array(JNIEnv *env, const char *data, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    if (array != NULL && length > 0) {
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
    }
    return array;
}

JNIEXPORT jobject JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_getExtendedAttributes(
        JNIEnv *env, jclass cls, jstring path, jobjectArray options) {
    int nofollow = is_nofollow(env, options);
    char *p = nofollow < 0 ? NULL : path_to_cstring(env, path);
    if (p == NULL) {
        return NULL;
    }
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jclass xattrClass = (*env)->FindClass(env, "com/talrotro/linux/system/XAttr");
    if (listClass == NULL || xattrClass == NULL) {
        free(p);
        return NULL;
    }
    jmethodID listInit = (*env)->GetMethodID(env, listClass, "<init>", "()V");
    jmethodID listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jmethodID xattrInit = (*env)->GetMethodID(env, xattrClass, "<init>", "([B[B)V");
    if (listInit == NULL || listAdd == NULL || xattrInit == NULL) {
        free(p);
        return NULL;
    }

    char *names = NULL;
    ssize_t namesLength = list_xattrs(p, nofollow, &names);
    if (namesLength < 0) {
        throw_errno(env, nofollow ? "llistxattr" : "listxattr", p, errno);
        free(p);
        return NULL;
    }

    jobject list = (*env)->NewObject(env, listClass, listInit);
    for (ssize_t pos = 0; list != NULL && pos < namesLength;) {
        const char *name = names + pos;
        size_t nameLength = strnlen(name, (size_t) (namesLength - pos));
        pos += (ssize_t) nameLength + 1;
        if (nameLength == 0) {
            continue;
        }
        char *value = NULL;
        ssize_t valueLength = read_xattr(p, name, nofollow, &value);
        if (valueLength < 0) {
            if (errno == ENODATA) {
                /* removed between listing and reading: it is no longer there to report */
                continue;
            }
            char op[64 + 255];
            snprintf(op, sizeof(op), "%s(%s) of", nofollow ? "lgetxattr" : "getxattr", name);
            throw_errno(env, op, p, errno);
            list = NULL;
            break;
        }
        jbyteArray key = new_byte_array(env, name, nameLength);
        jbyteArray val = key == NULL ? NULL : new_byte_array(env, value, (size_t) valueLength);
        free(value);
        if (val == NULL) {
            list = NULL;
            break;
        }
        jobject attr = (*env)->NewObject(env, xattrClass, xattrInit, key, val);
        if (attr == NULL) {
            list = NULL;
            break;
        }
        (*env)->CallBooleanMethod(env, list, listAdd, attr);
        (*env)->DeleteLocalRef(env, attr);
        (*env)->DeleteLocalRef(env, val);
        (*env)->DeleteLocalRef(env, key);
        if ((*env)->ExceptionCheck(env)) {
            list = NULL;
        }
    }
    free(names);
    free(p);
    return list;
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_setExtendedAttribute(
        JNIEnv *env, jclass cls, jstring path, jbyteArray key, jbyteArray value, jint flags,
        jobjectArray options) {
    if (value == NULL) {
        jc_throw(env, "java/lang/NullPointerException", "value");
        return;
    }
    int nofollow = is_nofollow(env, options);
    char *p = nofollow < 0 ? NULL : path_to_cstring(env, path);
    if (p == NULL) {
        return;
    }
    char *name = byte_array_to_cstring(env, key, "key");
    if (name == NULL) {
        free(p);
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    jbyte *data = (*env)->GetByteArrayElements(env, value, NULL);
    if (data != NULL) {
        /* flags are XATTR_CREATE (1) / XATTR_REPLACE (2), the same values the Java side uses */
        int rc = nofollow ? lsetxattr(p, name, data, (size_t) length, (int) flags)
                          : setxattr(p, name, data, (size_t) length, (int) flags);
        int err = errno;
        (*env)->ReleaseByteArrayElements(env, value, data, JNI_ABORT);
        if (rc != 0) {
            char op[64 + 255];
            snprintf(op, sizeof(op), "%s(%s) on", nofollow ? "lsetxattr" : "setxattr", name);
            throw_errno(env, op, p, err);
        }
    }
    free(name);
    free(p);
}

JNIEXPORT void JNICALL Java_com_talrotro_linux_system_NativeFileSystemUtil_removeExtendedAttribute(
        JNIEnv *env, jclass cls, jstring path, jbyteArray key, jobjectArray options) {
    int nofollow = is_nofollow(env, options);
    char *p = nofollow < 0 ? NULL : path_to_cstring(env, path);
    if (p == NULL) {
        return;
    }
    char *name = byte_array_to_cstring(env, key, "key");
    if (name != NULL) {
        int rc = nofollow ? lremovexattr(p, name) : removexattr(p, name);
        if (rc != 0) {
            char op[64 + 255];
            snprintf(op, sizeof(op), "%s(%s) on", nofollow ? "lremovexattr" : "removexattr",
                     name);
            throw_errno(env, op, p, errno);
        }
        free(name);
    }
    free(p);
}
