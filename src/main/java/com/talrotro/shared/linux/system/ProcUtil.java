package com.talrotro.shared.linux.system;

import java.nio.charset.Charset;

/**
 * Helpers for parsing byte buffers read from /proc files.
 */
public class ProcUtil {
  private static final byte BSLASH = '\\';

  private ProcUtil() {}

  /**
   * A half-open byte range in a buffer: from is included, to is excluded.
   */
  public static class Field {
    public final int from;
    public final int to;

    public Field(int from, int to) {
      this.from = from;
      this.to = to;
    }

    @Override
    public String toString() {
      return "Field{" + "from=" + from + ", to=" + to + '}';
    }
  }

  /**
   * Accepts only the digits 0 to 9, with no sign. An empty range returns 0, and overflow wraps
   * around without any error being raised.
   */
  public static int parseDecimalInt(byte[] buf, int from, int to) {
    int n = 0;
    for (int i = from; i < to; ++i) {
      if (buf[i] < '0' || buf[i] > '9') {
        throw new IllegalArgumentException("Invalid decimal value");
      }
      n = n * 10;
      n += buf[i] - '0';
    }

    return n;
  }

  public static long parseDecimalLong(byte[] buf, Field field) {
    long sign = 1;

    int from = field.from;
    // Only a leading minus sign is accepted. The buffer is read at from even when the field is
    // empty, and a lone "-" gives 0.
    if (buf[from] == '-') {
      sign = -1;
      ++from;
    }

    long n = 0;
    for (int i = from; i < field.to; ++i) {
      if (buf[i] < '0' || buf[i] > '9') {
        throw new IllegalArgumentException("Invalid decimal value");
      }
      n = n * 10;
      n += buf[i] - '0';
    }

    return n * sign;
  }

  private static byte parseOctalEsc(byte[] buf, int from) {
    int n = 0;
    for (int i = from; i < from + 3; i++) {
      if (buf[i] < '0' || buf[i] > '7') {
        throw new IllegalArgumentException("Invalid octal value");
      }
      n <<= 3;
      n += buf[i] - '0';
    }

    // Three octal digits can reach 511 (\777), but only values up to 255 fit in a single byte.
    if (n > 255) {
      throw new IllegalArgumentException("Invalid octal value");
    }

    return (byte) n;
  }

  /**
   * Reads a field and unmangles octal escapes within it: values must be encoded as three octal
   * digits using digits 0-7 only.
   *
   * @param buf buffer containing field
   * @param f field
   * @return unmangled field as a string
   */
  public static String getUnmangledString(byte[] buf, Field f) {
    // Decoding never makes the output longer than the input, so a buffer the size of the field is
    // always large enough.
    byte[] unmangled = new byte[f.to - f.from];

    int src = f.from;
    int dst = 0;
    while (src < f.to) {
      // An escape needs the backslash plus three more bytes inside the field; a backslash nearer
      // the end of the field is copied unchanged.
      if (buf[src] == BSLASH && f.to - src >= 4) {
        try {
          unmangled[dst] = parseOctalEsc(buf, src + 1);
          dst++;
          src += 4;
          continue;
        } catch (IllegalArgumentException ignored) {
          // Not a valid escape: copy the backslash as it is below
        }
      }

      unmangled[dst++] = buf[src++];
    }

    return new String(unmangled, 0, dst, Charset.defaultCharset());
  }
}
