/*
 * Holds a Unix owner uid, group gid and permission mode, and converts them to and from a 12-byte
 * little-endian record of three ints in that order.
 */
package com.jalvelio.disk.unix;

import com.google.common.base.Strings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UnixSecurityInfo {
  private final int uid;
  private final int gid;
  private final int mode;

  public UnixSecurityInfo(int uid, int gid, int mode) {
    this.uid = uid;
    this.gid = gid;
    this.mode = mode;
  }

  public int getUid() {
    return this.uid;
  }

  public int getGid() {
    return this.gid;
  }

  public int getMode() {
    return this.mode;
  }

  /**
   * Reads uid, gid and mode in the order serialize writes them. Fewer than 12 bytes makes
   * ByteBuffer throw BufferUnderflowException, and extra trailing bytes are ignored.
   */
  public static UnixSecurityInfo deserialise(byte[] data) {
    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    return new UnixSecurityInfo(buffer.getInt(), buffer.getInt(), buffer.getInt());
  }

  public byte[] serialize() {
    ByteBuffer buffer = ByteBuffer.wrap(new byte[12]).order(ByteOrder.LITTLE_ENDIAN);

    buffer.putInt(this.uid);
    buffer.putInt(this.gid);
    buffer.putInt(this.mode);

    return buffer.array();
  }

  @Override
  public String toString() {
    // Mode is printed in octal, padded to at least three digits, after a literal 0: mode 420 gives
    // "mode=0644" and mode 7 gives "mode=0007".
    return "UnixSecurityInfo{uid="
        + this.uid
        + ", gid="
        + this.gid
        + ", mode=0"
        + Strings.padStart(Integer.toOctalString(this.mode), 3, '0')
        + "}";
  }
}
