package com.jalvelio.disk.osx;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * JNA mapping of the older statfs layout. Every field, including the reserved ones, must stay so
 * that the size and offsets match the native structure.
 */
@SuppressFBWarnings(
    value = {
        "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD",
        "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD",
        "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"
    },
    justification = "Unused fields required by API call"
)
public class StatFS extends Structure {
  // JNA lays out fields in exactly this order, so it must follow the declarations and the native
  // struct; reordering shifts every later field.
  private static final List<String> FIELDS =
      createFieldsOrder(
          "f_otype",
          "f_oflags",
          "f_bsize",
          "f_iosize",
          "f_blocks",
          "f_bfree",
          "f_bavail",
          "f_files",
          "f_ffree",
          "f_fsid",
          "f_owner",
          "f_reserved1",
          "f_type",
          "f_flags",
          "f_reserved2",
          "f_fstypename",
          "f_mntonname",
          "f_mntfromname",
          "f_reserved3",
          "f_reserved4");

  public short f_otype; /* type of file system (reserved: zero) */
  public short f_oflags; /* copy of mount exported flags */
  public long f_bsize; /* file system block size */
  public long f_iosize; /* optimal transfer block size */
  public long f_blocks; /* total data blocks in file system */
  public long f_bfree; /* free blocks in fs */
  public long f_bavail; /* free blocks avail to non-superuser */
  public long f_files; /* total file nodes in file system */
  public long f_ffree; /* free file nodes in fs */
  public long f_fsid; /* file system id */
  public int f_owner; /* user that mounted the filesystem */
  public short f_reserved1;
  public short f_type; /* type of file system */
  public long f_flags; /* copy of mount exported flags */
  public long[] f_reserved2 = new long[2];
  // The array lengths fix the buffer sizes; changing them moves the name and path fields that
  // follow.
  public byte[] f_fstypename = new byte[15]; /* fs type name */
  public byte[] f_mntonname = new byte[90]; /* directory on which mounted */
  public byte[] f_mntfromname = new byte[90]; /* mounted file system */
  public byte f_reserved3;
  public long[] f_reserved4 = new long[4];

  public StatFS() {
  }

  // Reads the native memory immediately, so the fields are filled in as soon as construction
  // returns.
  public StatFS(Pointer p) {
    super(p);
    read();
  }

  @Override
  protected List<String> getFieldOrder() {
    return FIELDS;
  }
}
