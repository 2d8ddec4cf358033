package com.jalvelio.disk.osx;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * JNA mapping of the 64-bit-inode statfs layout (the only layout on Apple silicon):
 * {@code MFSTYPENAMELEN} is 16 and {@code MAXPATHLEN} is 1024, 2168 bytes in all. Every field,
 * including the reserved ones, must stay so that the size and offsets match the native structure.
 */
@SuppressFBWarnings(
    value = {
        "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD",
        "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD",
        "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"
    },
    justification = "Unused fields required by API call"
)
public class StatFS64 extends Structure {
  // JNA lays out fields in exactly this order, so it must follow the declarations and the native
  // struct; reordering shifts every later field.
  private static final List<String> FIELDS =
      createFieldsOrder(
          "f_bsize",
          "f_iosize",
          "f_blocks",
          "f_bfree",
          "f_bavail",
          "f_files",
          "f_ffree",
          "f_fsid",
          "f_owner",
          "f_type",
          "f_flags",
          "f_fssubtype",
          "f_fstypename",
          "f_mntonname",
          "f_mntfromname",
          "f_flags_ext",
          "f_reserved");

  // A Java int holds the uint32_t bits; values above 2^31 - 1 read as negative unless passed
  // through Integer.toUnsignedLong.
  public int f_bsize; /* fundamental file system block size (uint32_t) */
  public int f_iosize; /* optimal transfer block size */
  // The longs hold 64-bit unsigned counts, so very large values would also read as negative.
  public long f_blocks; /* total data blocks in file system */
  public long f_bfree; /* free blocks in fs */
  public long f_bavail; /* free blocks avail to non-superuser */
  public long f_files; /* total file nodes in file system */
  public long f_ffree; /* free file nodes in fs */
  // fsid_t is two 32-bit ints, 8 bytes in the layout.
  public int[] f_fsid = new int[2]; /* file system id (fsid_t) */
  public int f_owner; /* user that mounted the filesystem (uid_t) */
  public int f_type; /* type of filesystem */
  public int f_flags; /* copy of mount exported flags */
  public int f_fssubtype; /* fs sub-type (flavor) */
  // The array lengths fix the buffer sizes; changing them moves the name and path fields that
  // follow.
  public byte[] f_fstypename = new byte[16]; /* fs type name */
  // The names are NUL-terminated C strings; bytes after the first zero are not part of the value.
  public byte[] f_mntonname = new byte[1024]; /* directory on which mounted */
  public byte[] f_mntfromname = new byte[1024]; /* mounted filesystem */
  public int f_flags_ext; /* extended flags */
  // 7 ints = 28 bytes, which ends the structure at 2168 bytes.
  public int[] f_reserved = new int[7]; /* for future use */

  // JNA allocates its own native memory for this instance, ready to be passed to the call that
  // fills it.
  public StatFS64() {
  }

  // Reads the native memory immediately, so the fields are filled in as soon as construction
  // returns.
  public StatFS64(Pointer p) {
    super(p);
    // read copies the native bytes into the Java fields; later changes to the native memory are
    // not seen without another read.
    read();
  }

  @Override
  protected List<String> getFieldOrder() {
    return FIELDS;
  }
}
