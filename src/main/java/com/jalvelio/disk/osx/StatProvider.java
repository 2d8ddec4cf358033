/*
 * Reads file metadata from Java NIO and presents it through the Unix Stat interface. stat reads
 * basic attributes and the unix uid, gid and mode attributes of a path without following symbolic
 * links. The Adapter maps both results onto Stat, and it returns fixed values for the fields these
 * attributes do not cover.
 */
package com.jalvelio.disk.osx;

import com.jalvelio.disk.unix.Stat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Optional;

class StatProvider implements Stat.Provider {

  @Override
  public Stat stat(String path) throws IOException {
    // Both reads throw IOException if the path cannot be read, and stat lets the exception reach
    // the caller.
    return new Adapter(
        Files.readAttributes(Paths.get(path), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS),
        Files.readAttributes(Paths.get(path), "unix:uid,gid,mode", LinkOption.NOFOLLOW_LINKS)
    );
  }

  private static class Adapter implements Stat {

    private final BasicFileAttributes attrs;
    private final Map<String, Object> mapAttrs;

    private Adapter(BasicFileAttributes attrs, Map<String, Object> mapAttrs) {
      this.attrs = attrs;
      this.mapAttrs = mapAttrs;
    }

    @Override
    public long getStatusChangeTime() {
      // Returns the creation time, in milliseconds since the epoch.
      return attrs.creationTime().toMillis();
    }

    @Override
    public long getLastModifiedTime() {
      return attrs.lastModifiedTime().toMillis();
    }

    @Override
    public long getLastAccessedTime() {
      return attrs.lastAccessTime().toMillis();
    }

    @Override
    public long getSize() {
      return attrs.size();
    }

    @Override
    public int getUid() {
      // Falls back to 0 when the attribute map lacks the key; the cast requires an Integer value.
      return (Integer) mapAttrs.getOrDefault("uid", 0);
    }

    @Override
    public int getGid() {
      return (Integer) mapAttrs.getOrDefault("gid", 0);
    }

    @Override
    public int getMode() {
      return (Integer) mapAttrs.getOrDefault("mode", 0);
    }

    @Override
    public DeviceNumber getDeviceNumber() {
      // Throws for every path, so callers on this platform must not ask for a device number.
      throw new UnsupportedOperationException();
    }

    @Override
    public Optional<DeviceNumber> getRDeviceNumber() {
      return Optional.empty();
    }

    @Override
    public long getLinkCount() {
      // Always reports one link, whatever the real link count is.
      return 1;
    }

    @Override
    public long getInodeNumber() {
      // Throws for every path, so inode numbers are not available from this provider.
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBlockDevice() {
      return false;
    }

    @Override
    public boolean isCharacterDevice() {
      return false;
    }

    @Override
    public boolean isFifo() {
      return false;
    }

    @Override
    public boolean isRegularFile() {
      return attrs.isRegularFile();
    }

    @Override
    public boolean isDirectory() {
      return attrs.isDirectory();
    }

    @Override
    public boolean isSymbolicLink() {
      return attrs.isSymbolicLink();
    }

  }

}
