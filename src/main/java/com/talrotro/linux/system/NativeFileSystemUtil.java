package com.talrotro.linux.system;

import com.jalvelio.common.NativeUtils;
import com.google.common.base.Preconditions;
import com.talrotro.shared.linux.system.DeviceNumber;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

/**
 * Wrapper for Linux file system system calls not provided by {@link java.nio}.
 *
 */
public class NativeFileSystemUtil {

  static {
    // Every native method below needs this library, so it is loaded once when the class is
    // initialised. A load failure makes the class unusable.
    NativeUtils.loadLinuxLibrary("a5native");
  }

  /**
   * These are flag values for setExtendedAttribute. DEFAULT is 0, CREATE is 1 and REPLACE is 2.
   */
  public static final int XATTR_DEFAULT = 0;

  public static final int XATTR_CREATE = 1;

  public static final int XATTR_REPLACE = 2;

  /**
   * Each Path overload rejects null with a NullPointerException before calling the String native
   * overload.
   */
  public static void setLastModified(Path path, long lastModified, LinkOption... options) throws IOException {
    Preconditions.checkNotNull(path, "path");
    setLastModified(path.toString(), lastModified, options);
  }

  /**
   * The options mirror java.nio.file, so passing NOFOLLOW_LINKS is expected to act on the link
   * itself rather than its target.
   */
  public static native void setLastModified(String path, long lastModified, LinkOption... options) throws IOException;

  /**
   * Causes all file buffers in the system to be written to disk.
   */
  public static native void sync();
  
  /**
   * Causes all file buffers on the filesystem underlying {@code path} to be written to disk.
   */
  public static void syncFs(Path path) throws IOException {
    Preconditions.checkNotNull(path, "path");
    syncFs(path.toString());
  }
  
  /**
   * The String overloads are public as well, and these have no null check on the Java side.
   */
  public static native void syncFs(String path) throws IOException;

  /**
   * Stat a path. See {@code man 2 stat}.
   * @param path path
   * @param options if supplied, {@link LinkOption#NOFOLLOW_LINKS NOFOLLOW_LINKS} ensures that this method does not follow symbolic links
   * @return file status information
   * @throws IOException if an I/O error occurs
   */
  public static NativeFileStat stat(Path path, LinkOption... options) throws IOException {
    Preconditions.checkNotNull(path, "path");
    return stat(path.toString(), options);
  }

  public static native NativeFileStat stat(String path, LinkOption... options) throws IOException;

  /**
   * Creates a block device using the mknod function.
   *
   * @param path the new block device path
   * @param mode the file mode bits
   * @param deviceNumber the device major and minor numbers of the new device
   * @exception IOException an error occurred
   */
  public static void mknodBlock(Path path, int mode, DeviceNumber deviceNumber) throws IOException {
    Preconditions.checkNotNull(path, "path");
    mknodBlock(path.toString(), mode, deviceNumber);
  }

  /**
   * The DeviceNumber parameter gives the major and minor numbers of the device node being created,
   * not of the filesystem holding it.
   */
  public static native void mknodBlock(String path, int mode, DeviceNumber rDeviceNumber)
      throws IOException;

  /**
   * Creates a character device using the mknod function.
   *
   * @param path the new character device path
   * @param mode the file mode bits
   * @exception IOException an error occurred
   */
  public static void mknodCharacter(Path path, int mode, DeviceNumber deviceNumber)
      throws IOException {
    Preconditions.checkNotNull(path, "path");
    mknodCharacter(path.toString(), mode, deviceNumber);
  }

  public static native void mknodCharacter(String path, int mode, DeviceNumber rDeviceNumber)
      throws IOException;

  /**
   * Changes the permission mode of a file using the chmod function.
   *
   * @param path the device path
   * @param mode the permissions
   * @exception IOException an error occurred
   */
  public static void chmod(Path path, int mode) throws IOException {
    Preconditions.checkNotNull(path, "path");
    chmod(path.toString(), mode);
  }

  public static native void chmod(String path, int mode) throws IOException;

  /**
   * Changes the owner/group ownership of a file using the chown function.
   *
   * @param path the device path
   * @param uid  the new user id
   * @param gid  the new group id
   * @exception IOException an error occurred
   */
  public static void chown(Path path, int uid, int gid, LinkOption... options) throws IOException {
    Preconditions.checkNotNull(path, "path");
    chown(path.toString(), uid, gid, options);
  }

  public static native void chown(String path, int uid, int gid, LinkOption... options) throws IOException;

  /**
   * Creates a FIFO using the mkfifo function.
   *
   * @param path the new FIFO path
   * @param mode the file mode bits
   * @exception IOException an error occurred
   */
  public static void mkfifo(Path path, int mode) throws IOException {
    Preconditions.checkNotNull(path, "path");
    mkfifo(path.toString(), mode);
  }

  public static native void mkfifo(String path, int mode) throws IOException;

  /**
   * Returns the file attribute flags using the ioctl function.
   *
   * @return the attribute flags
   * @exception IOException an error occurred
   */
  public static int getAttributes(Path path) throws IOException {
    Preconditions.checkNotNull(path, "path");
    return getAttributes(path.toString());
  }

  public static native int getAttributes(String path) throws IOException;

  /**
   * Sets the file attribute flags using the ioctl function.
   *
   * @param path       the file to modify
   * @param attributes the attributes to set
   * @exception IOException an error occurred
   */
  public static void setAttributes(Path path, int attributes) throws IOException {
    Preconditions.checkNotNull(path, "path");
    setAttributes(path.toString(), attributes);
  }

  public static native void setAttributes(String path, int attributes) throws IOException;

  /**
   * Gets the extended attributes of a file using the {@code listxattr} function. Each attribute
   * is returned along with its value in the list.
   *
   * @param path    the path of the file to list the attributes of
   * @param options link options which determine whether symbolic links are followed
   * @return the extended attributes
   * @throws IOException an error occurred
   */
  public static List<XAttr> getExtendedAttributes(Path path,
                                                  LinkOption... options) throws IOException {
    Preconditions.checkNotNull(path, "path");
    return getExtendedAttributes(path.toString(), options);
  }

  public static native List<XAttr> getExtendedAttributes(String path,
                                                  LinkOption... options) throws IOException;

  /**
   * Sets extended attributes on the specified path from the supplied collection of entries
   *
   * @param path    the path on which to set the extended attributes on
   * @param attrs   a list of entries containing extended attribute keys and values
   * @param flags   {@link #setExtendedAttribute(String, byte[], byte[], int, LinkOption...)}
   * @param options link options which determine whether symbolic links are followed
   */
  public static void setExtendedAttributes(Path path, Collection<XAttr> attrs, int flags,
                                           LinkOption... options) throws IOException {
    Preconditions.checkNotNull(path, "path");
    Preconditions.checkNotNull(attrs, "attrs");
    // Attributes are set one at a time in the collection's iteration order. The first failure
    // throws, and any attributes already set stay in place.
    for (XAttr attr : attrs) {
      // Unlike the single-attribute Path overload, this loop does not null-check each attr, key or
      // value.
      setExtendedAttribute(path.toString(), attr.getKey(), attr.getValue(), flags, options);
    }
  }

  public static void setExtendedAttribute(Path path, XAttr attr, int flags,
                                          LinkOption... options) throws IOException {
    Preconditions.checkNotNull(path, "path");
    Preconditions.checkNotNull(attr, "attr");
    setExtendedAttribute(path.toString(), attr.getKey(), attr.getValue(), flags, options);
  }

  public static void setExtendedAttribute(Path path, byte[] key, byte[] value, int flags,
                                          LinkOption... options) throws IOException {
    Preconditions.checkNotNull(path, "path");
    Preconditions.checkNotNull(key, "key");
    Preconditions.checkNotNull(value, "value");
    setExtendedAttribute(path.toString(), key, value, flags, options);
  }

  /**
   * Sets an extended attributes on the specified path.
   *
   * @param path    the path on which to set the extended attribute on
   * @param key     the key of the attribute to set the value of (e.g., {@code user.thefile.foo}).
   * @param value   the value of the attribute
   * @param flags   flag which indicates how to perform the action
   * @param options link options which determine whether symbolic links are followed
   */
  public static native void setExtendedAttribute(String path, byte[] key, byte[] value,
                                          int flags, LinkOption... options) throws IOException;

  /**
   * Removes the extended attributes with the given keys
   *
   * @param path Path to the file to remove the extended attribute from
   * @param keys extended attribute keys
   */
  public static void removeExtendedAttributes(Path path, Collection<byte[]> keys,
                                              LinkOption... options) throws IOException {
    Preconditions.checkNotNull(path, "path");
    Preconditions.checkNotNull(keys, "keys");
    // Keys are removed in iteration order; a failure stops the loop and keeps the earlier
    // removals.
    for (byte[] key : keys) {
      removeExtendedAttribute(path, key, options);
    }
  }

  public static void removeExtendedAttribute(Path path, byte[] key, LinkOption... options)
      throws IOException {
    Preconditions.checkNotNull(path, "path");
    Preconditions.checkNotNull(key, "key");
    removeExtendedAttribute(path.toString(), key, options);
  }

  public static native void removeExtendedAttribute(String path, byte[] key, LinkOption... options)
      throws IOException;

}
