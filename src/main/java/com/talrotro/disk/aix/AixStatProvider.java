package com.talrotro.disk.aix;

import com.jalvelio.disk.unix.Stat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Optional;

/**
 * Stat provider built on the NIO "unix" attribute view, which the JDK offers on AIX. Links are not
 * followed, so a symbolic link is described itself and not its target.
 */
class AixStatProvider implements Stat.Provider {

  /**
   * One bulk read fetches every attribute the adapter uses. A name left out here comes back as
   * null from the map, and its getter then fails on unboxing.
   */
  private static final String ATTRIBUTES = "unix:mode,ino,dev,rdev,nlink,uid,gid,size,lastModifiedTime,lastAccessTime,ctime";

  /** File type bits of st_mode and the types of sys/stat.h. */
  private static final int S_IFMT = 0170000;
  private static final int S_IFIFO = 0010000;
  private static final int S_IFCHR = 0020000;
  private static final int S_IFDIR = 0040000;
  private static final int S_IFBLK = 0060000;
  private static final int S_IFREG = 0100000;
  private static final int S_IFLNK = 0120000;

  @Override
  public Stat stat(String path) throws IOException {
    // NOFOLLOW_LINKS makes a dangling symbolic link still stat successfully.
    return new Adapter(Files.readAttributes(Paths.get(path), ATTRIBUTES, LinkOption.NOFOLLOW_LINKS));
  }

  /**
   * The 64-bit dev_t of AIX keeps the major number in the upper and the minor number in the lower
   * 32 bits (major64/minor64 of sys/sysmacros.h).
   */
  static Stat.DeviceNumber toDeviceNumber(long dev) {
    // The mask also clears bit 63, so the major is never negative. For example, dev
    // 0x0000000A00000003 gives major 10 and minor 3.
    final int major = (int) ((dev & 0x7fffffff00000000L) >>> 32);
    // The cast keeps the low 32 bits, so a minor above 0x7fffffff comes out negative.
    final int minor = (int) (dev & 0xffffffffL);
    return new Stat.DeviceNumber() {
      @Override
      public int getMajor() {
        return major;
      }

      @Override
      public int getMinor() {
        return minor;
      }

      @Override
      public String toString() {
        return major + "," + minor;
      }
    };
  }

  private static class Adapter implements Stat {

    private final Map<String, Object> attrs;
    private final int mode;

    private Adapter(Map<String, Object> attrs) {
      this.attrs = attrs;
      // Read once because every type test uses it; unboxing fails if the view gave no mode.
      this.mode = (Integer) attrs.get("mode");
    }

    private long time(String name) {
      // toMillis drops any precision finer than a millisecond.
      return ((FileTime) attrs.get(name)).toMillis();
    }

    private boolean isType(int type) {
      // The comparison needs the masked value, because the types share bits. S_IFLNK (0120000)
      // contains the S_IFREG bit (0100000), so a single-bit test would take a link for a regular
      // file.
      return (mode & S_IFMT) == type;
    }

    @Override
    public long getStatusChangeTime() {
      return time("ctime");
    }

    @Override
    public long getLastModifiedTime() {
      return time("lastModifiedTime");
    }

    @Override
    public long getLastAccessedTime() {
      return time("lastAccessTime");
    }

    @Override
    public long getSize() {
      return (Long) attrs.get("size");
    }

    @Override
    public int getUid() {
      return (Integer) attrs.get("uid");
    }

    @Override
    public int getGid() {
      return (Integer) attrs.get("gid");
    }

    @Override
    public int getMode() {
      return mode;
    }

    @Override
    public DeviceNumber getDeviceNumber() {
      return toDeviceNumber((Long) attrs.get("dev"));
    }

    /**
     * Only device nodes carry a device number of their own.
     */
    @Override
    public Optional<DeviceNumber> getRDeviceNumber() {
      return isBlockDevice() || isCharacterDevice()
          ? Optional.of(toDeviceNumber((Long) attrs.get("rdev")))
          : Optional.empty();
    }

    @Override
    public long getLinkCount() {
      // nlink is read through Number, so the conversion works whatever integer width the view
      // returns.
      return ((Number) attrs.get("nlink")).longValue();
    }

    @Override
    public long getInodeNumber() {
      return (Long) attrs.get("ino");
    }

    @Override
    public boolean isBlockDevice() {
      return isType(S_IFBLK);
    }

    @Override
    public boolean isCharacterDevice() {
      return isType(S_IFCHR);
    }

    @Override
    public boolean isFifo() {
      return isType(S_IFIFO);
    }

    @Override
    public boolean isRegularFile() {
      return isType(S_IFREG);
    }

    @Override
    public boolean isDirectory() {
      return isType(S_IFDIR);
    }

    @Override
    public boolean isSymbolicLink() {
      return isType(S_IFLNK);
    }
  }
}
