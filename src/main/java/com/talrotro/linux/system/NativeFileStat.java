package com.talrotro.linux.system;

import com.google.common.base.Strings;
import com.talrotro.shared.linux.system.DeviceNumber;

import java.time.Instant;
import java.util.Optional;

/**
 * Class containing file status information, analogous to that returned by {@code stat(2)}.
 *
 */
public class NativeFileStat {

  /**
   * UNKNOWN covers file kinds that match none of the other constants.
   */
  public enum Type {
    FILE,
    DIRECTORY,
    BLOCK_DEVICE,
    CHARACTER_DEVICE,
    FIFO,
    SYMBOLIC_LINK,
    SOCKET,
    UNKNOWN
  }

  private final Type type;
  private final int uid;
  private final int gid;
  private final int mode;
  private final long size;
  /**
   * The three times are stored as milliseconds since the epoch rather than as stat seconds or
   * nanoseconds.
   */
  private final long ctime;
  private final long mtime;
  private final long atime;
  private final long linkCount;
  private final long inodeNumber;
  /**
   * Major and minor numbers are kept as separate ints, and a DeviceNumber is built from them each
   * time it is requested.
   */
  private final int deviceMajor;
  private final int deviceMinor;
  private final int rDeviceMajor;
  private final int rDeviceMinor;

  /**
   * The constructor is package-private, so instances are only created inside this package.
   */
  NativeFileStat(Type type, int uid, int gid, int mode, long size, long ctime, long mtime,
                 long atime, long linkCount, long inodeNumber, int deviceMajor, int deviceMinor,
                 int rDeviceMajor, int rDeviceMinor) {
    this.type = type;
    this.uid = uid;
    this.gid = gid;
    this.mode = mode;
    this.size = size;
    this.ctime = ctime;
    this.mtime = mtime;
    this.atime = atime;
    this.linkCount = linkCount;
    this.inodeNumber = inodeNumber;
    this.deviceMajor = deviceMajor;
    this.deviceMinor = deviceMinor;
    this.rDeviceMajor = rDeviceMajor;
    this.rDeviceMinor = rDeviceMinor;
  }

  /**
   * Returns the type.
   */
  public Type getType() {
    return type;
  }

  /**
   * Returns the user ID of the file owner.
   */
  public int getUid() {
    return uid;
  }

  /**
   * Returns the group ID of the file owner.
   */
  public int getGid() {
    return gid;
  }

  /**
   * Returns the mode bits.
   */
  public int getMode() {
    return mode;
  }

  /**
   * Returns the file size in bytes.
   */
  public long getSize() {
    return size;
  }

  /**
   * Returns the status change time in milliseconds since the epoch.
   */
  public long getCtime() {
    return ctime;
  }

  /**
   * This getter is equivalent to getCtime(), returned at millisecond precision.
   */
  public Instant getCtimeAsInstant() {
    return Instant.ofEpochMilli(ctime);
  }

  /**
   * Returns the modification time in milliseconds since the epoch.
   */
  public long getMtime() {
    return mtime;
  }

  public Instant getMtimeAsInstant() {
    return Instant.ofEpochMilli(mtime);
  }

  /**
   * Returns the access time in milliseconds since the epoch.
   */
  public long getAtime() {
    return atime;
  }

  public Instant getAtimeAsInstant() {
    return Instant.ofEpochMilli(atime);
  }

  /**
   * Returns the number of hard links to the file.
   */
  public long getLinkCount() {
    return linkCount;
  }

  /**
   * Returns the inode number.
   */
  public long getInodeNumber() {
    return inodeNumber;
  }

  /**
   * Returns the device ID.
   */
  public DeviceNumber getDeviceNumber() {
    // A new DeviceNumber is created on every call.
    return new DeviceNumber(deviceMajor, deviceMinor);
  }

  /**
   * Returns the device ID if the file is a block or character device.
   */
  public Optional<DeviceNumber> getRDeviceNumber() {
    // The rdev fields are stored for every file but are only exposed for block and character
    // devices; other types return empty.
    if (!isBlockDevice() && !isCharacterDevice()) {
      return Optional.empty();
    }

    return Optional.of(new DeviceNumber(rDeviceMajor, rDeviceMinor));
  }

  /**
   * Returns true if this is a regular file.
   */
  public boolean isRegularFile() {
    return type == Type.FILE;
  }

  /**
   * Returns true if this is a directory.
   */
  public boolean isDirectory() {
    return type == Type.DIRECTORY;
  }

  /**
   * Returns true if this is a block device.
   */
  public boolean isBlockDevice() {
    return type == Type.BLOCK_DEVICE;
  }

  /**
   * Returns true if this is a character device.
   */
  public boolean isCharacterDevice() {
    return type == Type.CHARACTER_DEVICE;
  }

  /**
   * Returns true if this is a FIFO (a.k.a named pipe).
   */
  public boolean isFifo() {
    return type == Type.FIFO;
  }

  /**
   * Returns true if this is a symbolic link.
   */
  public boolean isSymbolicLink() {
    return type == Type.SYMBOLIC_LINK;
  }

  /**
   * Returns true if this is a socket.
   */
  public boolean isSocket() {
    return type == Type.SOCKET;
  }

  @Override
  public String toString() {
    // The mode is printed in octal with a leading 0 and at least three digits. For example, mode
    // 420 prints as "0644" and mode 8 prints as "0010". rDeviceNumber is printed for every type,
    // even when getRDeviceNumber() would be empty.
    return "NativeFileStat{"
        + "type=" + type
        + ", uid=" + uid
        + ", gid=" + gid
        + ", mode=0" + Strings.padStart(Integer.toOctalString(mode), 3, '0')
        + ", size=" + size
        + ", ctime=" + ctime
        + ", mtime=" + mtime
        + ", atime=" + atime
        + ", linkCount=" + linkCount
        + ", inodeNumber=" + inodeNumber
        + ", deviceNumber=" + deviceMajor + ":" + deviceMinor
        + ", rDeviceNumber=" + rDeviceMajor + ":" + rDeviceMinor
        + '}';
  }
}
