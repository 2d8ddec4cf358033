/*
 * Parses lines in the Linux mountinfo format into one Entry per line, in stream order. Parser
 * reads the stream into a 64 KiB buffer and finds each newline. It passes each line's byte range
 * to parseLine, which walks the space-separated fields with next and decodes octal escapes through
 * ProcUtil. Entry keeps the parsed fields and, when built, derives one merged option list.
 * Malformed text ends the call with IllegalArgumentException, and read errors propagate as
 * IOException.
 */
package com.talrotro.shared.linux.mount;

import com.talrotro.shared.linux.system.DeviceNumber;
import com.talrotro.shared.linux.system.ProcUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MountInfo {

  /**
   * Reads until end of stream and does not close it. One bad line aborts the whole call, so no
   * partial list is returned.
   */
  public static List<Entry> parse(InputStream in) throws IOException {
    return Parser.parse(in);
  }

  public static class Entry {
    private final int id;
    private final int parentId;
    private final int deviceMajor;
    private final int deviceMinor;
    private final String root;
    private final String mountPoint;
    private final List<String> mountOptions;
    private final Map<String, String> optionalFields;
    private final String fsType;
    private final String mountSource;
    private final List<String> superOptions;
    private final List<String> options;

    private Entry(
        int id,
        int parentId,
        int deviceMajor,
        int deviceMinor,
        String root,
        String mountPoint,
        List<String> mountOptions,
        Map<String, String> optionalFields,
        String fsType,
        String mountSource,
        List<String> superOptions) {
      this.id = id;
      this.parentId = parentId;
      this.deviceMajor = deviceMajor;
      this.deviceMinor = deviceMinor;
      this.root = root;
      this.mountPoint = mountPoint;
      this.mountOptions = mountOptions;
      this.optionalFields = optionalFields;
      this.fsType = fsType;
      this.mountSource = mountSource;
      this.superOptions = superOptions;

      // The merged list is derived once here. equals and hashCode leave it out because it follows
      // from mountOptions and superOptions.
      this.options = mergeOptions(mountOptions, superOptions);
    }

    /**
     * Builds the union in first-seen order, mount options first, with duplicates dropped. A
     * read-only flag wins: mount options [rw, noatime] with super options [ro] give [noatime, ro].
     */
    private static List<String> mergeOptions(List<String> vfs, List<String> fs) {
      LinkedHashSet<String> opts = new LinkedHashSet<>();
      opts.addAll(vfs);
      opts.addAll(fs);

      if (opts.contains("ro")) {
        opts.remove("rw");
      }
      return new ArrayList<>(opts);
    }

    public int getId() {
      return id;
    }

    public int getParentId() {
      return parentId;
    }

    public int getDeviceMajor() {
      return deviceMajor;
    }

    public int getDeviceMinor() {
      return deviceMinor;
    }

    public DeviceNumber getDevice() {
      return new DeviceNumber(deviceMajor, deviceMinor);
    }

    public String getRoot() {
      return root;
    }

    public String getMountPoint() {
      return mountPoint;
    }

    public List<String> getMountOptions() {
      return mountOptions;
    }

    public Map<String, String> getOptionalFields() {
      return optionalFields;
    }

    public String getFsType() {
      return fsType;
    }

    public String getMountSource() {
      return mountSource;
    }

    public List<String> getSuperOptions() {
      return superOptions;
    }

    public List<String> getOptions() {
      return options;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Entry that = (Entry) o;
      return id == that.id
          && parentId == that.parentId
          && deviceMajor == that.deviceMajor
          && deviceMinor == that.deviceMinor
          && Objects.equals(root, that.root)
          && Objects.equals(mountPoint, that.mountPoint)
          && Objects.equals(mountOptions, that.mountOptions)
          && Objects.equals(optionalFields, that.optionalFields)
          && Objects.equals(fsType, that.fsType)
          && Objects.equals(mountSource, that.mountSource)
          && Objects.equals(superOptions, that.superOptions);
    }

    @Override
    public int hashCode() {
      return Objects.hash(
          id,
          parentId,
          deviceMajor,
          deviceMinor,
          root,
          mountPoint,
          mountOptions,
          optionalFields,
          fsType,
          mountSource,
          superOptions);
    }
  }

  private static class Parser {
    private static final byte LF = '\n';
    private static final byte SPC = ' ';
    private static final byte COLON = ':';

    static List<Entry> parse(InputStream in) throws IOException {
      byte[] buf = new byte[65536];

      List<Entry> entries = new ArrayList<>();
      int from = 0;
      while (true) {
        int len = in.read(buf, from, buf.length - from);
        // At end of stream, any bytes after the last newline are dropped rather than parsed.
        if (-1 == len || len == 0) break;
        len += from;

        from = 0;
        int eol = find(buf, LF, from, len);
        if (eol == -1) {
          // A full buffer without a newline means a line longer than 65536 bytes. Otherwise the
          // partial line stays in place and the next read appends to it.
          if (len == buf.length) {
            throw new IllegalArgumentException("line too long");
          }
          from = len;
          continue;
        }

        do {
          Entry entry = parseLine(buf, from, eol);
          entries.add(entry);

          from = eol + 1;
          eol = find(buf, LF, from, len);
        } while (eol != -1);

        // Keep the incomplete last line for the next read
        int rem = len - from;
        // The unfinished tail moves to index 0. For example, len 100 with the last newline at 89
        // leaves from at 90, so 10 bytes move and from becomes 10.
        System.arraycopy(buf, from, buf, 0, rem);
        from = rem;
      }

      return entries;
    }

    static int find(byte[] b, byte val, int start, int end) {
      for (int i = start; i < end; ++i) {
        if (b[i] == val) {
          return i;
        }
      }

      return -1;
    }

    /**
     * Each next call starts one byte after the previous field's end, so these steps must run in
     * this order. The seed field ends at start - 1 so that the first field begins exactly at
     * start.
     */
    static Entry parseLine(byte[] buf, int start, int end) {
      // mount_id parent_id dev root mount_point mount_opts opt_fields ... - fstype source
      // superopts
      ProcUtil.Field field;

      /*
       * First field is the mount id
       */
      field = next(buf, end, new ProcUtil.Field(0, start - 1), false);
      // An empty field parses as 0, because parseDecimalInt then loops over no digits.
      int id = ProcUtil.parseDecimalInt(buf, field.from, field.to);

      /*
       * Second field is the parent id
       */
      field = next(buf, end, field, false);
      int parentId = ProcUtil.parseDecimalInt(buf, field.from, field.to);

      /*
       * Third field is the device number (major:minor) of the containing filesystem
       */
      field = next(buf, end, field, false);
      // The device is written as major:colon:minor, e.g. 8:1 gives major 8 and minor 1. A field
      // with no colon is rejected.
      int colon = find(buf, COLON, field.from, field.to);
      if (colon == -1) {
        throw new IllegalArgumentException("Invalid device");
      }
      int devMaj = ProcUtil.parseDecimalInt(buf, field.from, colon);
      int devMin = ProcUtil.parseDecimalInt(buf, colon + 1, field.to);

      /*
       * Fourth field is root of mount
       */
      field = next(buf, end, field, false);
      String root = ProcUtil.getUnmangledString(buf, field);

      /*
       * Fifth field is mount point
       */
      field = next(buf, end, field, false);
      String mountPoint = ProcUtil.getUnmangledString(buf, field);
      // Fix up the mount point name. It could end in " (deleted)" in some cases.
      if (mountPoint.endsWith(" (deleted)")) {
        mountPoint = mountPoint.substring(0, mountPoint.length() - " (deleted)".length());
      }

      /*
       * Sixth field is the mount options
       */
      field = next(buf, end, field, false);
      // split keeps empty items: "rw,,noatime" gives [rw, , noatime], and an empty field gives one
      // empty string.
      List<String> mountOpts = split(ProcUtil.getUnmangledString(buf, field), ',');

      // Optional fields run up to a lone "-". Each is split at its first colon, so shared:5 maps
      // shared to 5, and a tag with no colon maps to null. A repeated tag keeps its last value. If
      // the "-" is missing, next fails at the end of the line.
      field = next(buf, end, field, false);
      Map<String, String> optionalFields = new LinkedHashMap<>();
      for (String f = ProcUtil.getUnmangledString(buf, field); !"-".equals(f); ) {
        colon = f.indexOf(COLON);
        if (colon == -1) {
          optionalFields.put(f, null);
        } else {
          optionalFields.put(f.substring(0, colon), f.substring(colon + 1));
        }

        field = next(buf, end, field, false);
        f = ProcUtil.getUnmangledString(buf, field);
      }

      field = next(buf, end, field, false);
      String fsType = ProcUtil.getUnmangledString(buf, field);

      field = next(buf, end, field, false);
      String source = ProcUtil.getUnmangledString(buf, field);

      // With last set, the super options must be the final field: they run to end, and any further
      // space rejects the line.
      field = next(buf, end, field, true);
      List<String> superOpts = split(ProcUtil.getUnmangledString(buf, field), ',');

      return new Entry(
          id,
          parentId,
          devMaj,
          devMin,
          root,
          mountPoint,
          mountOpts,
          optionalFields,
          fsType,
          source,
          superOpts);
    }

    private static List<String> split(String s, char delim) {
      List<String> r = new ArrayList<>();

      int from = 0;
      int to = s.indexOf(delim);
      while (to >= 0) {
        r.add(s.substring(from, to));
        from = to + 1;
        to = s.indexOf(delim, from);
      }
      r.add(s.substring(from));

      return r;
    }

    /**
     * Takes the bytes from just after prev up to the next space. A missing space fails unless this
     * is the last field.
     */
    private static ProcUtil.Field next(byte[] buf, int len, ProcUtil.Field prev, boolean last) {
      int from = null == prev ? 0 : prev.to + 1;
      int to = find(buf, SPC, from, len);
      if (to == -1) {
        if (!last) {
          throw new IllegalArgumentException("Invalid entry");
        }
        to = len;
      } else if (last) {
        throw new IllegalArgumentException("Invalid entry");
      }

      return new ProcUtil.Field(from, to);
    }
  }
}
