/*
 * Lists active Linux swap spaces by parsing /proc/swaps and then reading the first page of each
 * listed file or device. Parser turns the table into Entry rows after skipping its first line.
 * Each Entry goes through parseType and SwapSpaceHeader, which reads one page, checks the
 * signature at the page's end and the version, and exposes fixed-offset fields that become a
 * SwapSpace. Entries rejected with IllegalArgumentException go to the warning logger and are
 * dropped, while an IOException reading a header aborts the whole call.
 */
package com.talrotro.linux.system;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.talrotro.shared.linux.system.ProcUtil;
import com.talrotro.shared.util.WrappedCheckedException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Retrieves information about active Linux swap spaces.
 *
 */
public class Swap {

  private static final String PROC_SWAPS = "/proc/swaps";
  /**
   * Compared against the final bytes of the header page; its length sets where that comparison
   * starts.
   */
  private static final byte[] SWAP_SIGNATURE = "SWAPSPACE2".getBytes(StandardCharsets.US_ASCII);

  private final int pageSize;
  private final BiConsumer<String, Throwable> warningLogger;

  public Swap(BiConsumer<String, Throwable> warningLogger) {
    this(warningLogger, SystemUtil.getPageSize());
  }

  @VisibleForTesting
  Swap(BiConsumer<String, Throwable> warningLogger, long pageSize) {
    this.warningLogger = warningLogger;
    // Guards the int cast below, because the page size is used both as the ByteBuffer capacity and
    // as the exact number of header bytes that must be read.
    Preconditions.checkState(pageSize <= Integer.MAX_VALUE);
    this.pageSize = (int) pageSize;
  }

  /**
   * Fetches the list of active swap spaces (partitions and files).
   *
   * @return a list of swap spaces. Any swap spaces that could not have details fetched instead
   *         trigger a warning to be logged.
   * @throws IOException if an error occurs retrieving the list of swap spaces
   */
  public List<SwapSpace> getActiveSwapSpaces() throws IOException {
    try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(Paths.get
        (PROC_SWAPS)))) {
      // Parser failures such as an overlong line or a wrong field count are
      // IllegalArgumentExceptions thrown here, before any mapping, so they escape this method
      // rather than being logged per entry.
      return Parser.parse(in)
          .stream()
          .map(this::createSwapSpaceForEntryOrLog)
          .filter(Optional::isPresent)
          .map(Optional::get)
          .collect(Collectors.toList());
    } catch (WrappedCheckedException ex) {
      // Unwraps the IOException that createSwapSpaceForEntry wrapped so it could pass through the
      // stream's map step.
      throw (IOException) ex.getCause();
    }
  }

  private Optional<SwapSpace> createSwapSpaceForEntryOrLog(Entry entry) {
    try {
      // Catches both an unknown type and a rejected header; the header checks set no cause, so the
      // logger then receives a null throwable with the message.
      return Optional.of(createSwapSpaceForEntry(entry));
    } catch (IllegalArgumentException ex) {
      warningLogger.accept(ex.getMessage(), ex.getCause());
    }
    return Optional.empty();
  }

  private SwapSpace createSwapSpaceForEntry(Entry entry) {
    // The type is parsed before the file is opened, so an entry with an unrecognised type is
    // rejected without any I/O.
    SwapSpace.Type type = parseType(entry);

    try {
      SwapSpaceHeader hdr = new SwapSpaceHeader(pageSize, entry);

      return new SwapSpace(
          hdr.getPath(),
          type,
          pageSize,
          hdr.getVersion(),
          hdr.getLastPage(),
          hdr.getUuid(),
          hdr.getVolumeName());
    } catch (IOException ex) {
      // Wrapped because the stream lambda cannot throw a checked exception; getActiveSwapSpaces
      // unwraps it again.
      throw new WrappedCheckedException(ex);
    }
  }

  private SwapSpace.Type parseType(Entry entry) {
    try {
      // Upper-casing with Locale.ROOT maps "partition" to PARTITION and "file" to FILE whatever
      // the default locale is; any other text is rejected with the entry named.
      return SwapSpace.Type.valueOf(entry.type.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      throw new IllegalArgumentException(String.format("Unrecognised swap space type %s for swap " +
          "space %s", entry.type, entry.filename), ex);
    }
  }

  @VisibleForTesting
  static class SwapSpaceHeader {
    private final int pageSize;
    private final Entry entry;
    private final Path path;
    private final ByteBuffer buf;

    SwapSpaceHeader(int pageSize, Entry entry) throws IOException {
      this.pageSize = pageSize;
      this.entry = entry;
      this.path = Paths.get(entry.filename);
      // The page must be in the buffer before both checks run; a failed check throws from the
      // constructor, so no header object exists for a bad swap space.
      this.buf = read();

      validateSignature();
      validateVersion();
    }

    private ByteBuffer read() throws IOException {
      // Little-endian so the getInt calls at fixed offsets read integers in that byte order; the
      // capacity is exactly one page.
      ByteBuffer buf = ByteBuffer.allocate(pageSize).order(ByteOrder.LITTLE_ENDIAN);
      try (SeekableByteChannel chan = Files.newByteChannel(path, StandardOpenOption.READ)) {
        // A single read must fill the whole page; a shorter result is reported as an unreadable
        // header through IllegalArgumentException, not as an IOException.
        int len = chan.read(buf);
        if (len != pageSize) {
          throw new IllegalArgumentException(String.format("Error reading header of swap space %s",
              entry.filename));
        }
      }
      return buf;
    }

    private void validateSignature() {
      // With a 4096-byte page and the ten-byte signature, the comparison covers bytes 4086 to
      // 4095.
      buf.position(pageSize - SWAP_SIGNATURE.length);
      byte[] sig = new byte[SWAP_SIGNATURE.length];
      buf.get(sig);
      if (!Arrays.equals(SWAP_SIGNATURE, sig)) {
        throw new IllegalArgumentException(String.format("No swap signature found on swap space %s", entry.filename));
      }
    }

    private void validateVersion() {
      int version = getVersion();
      // Only version 1 is accepted; any other value rejects the whole entry.
      if (version != 1) {
        throw new IllegalArgumentException(String.format("Swap space %s version %d is not " +
            "supported", entry.filename, version));
      }
    }

    Path getPath() {
      return path;
    }

    int getVersion() {
      // Every getter sets the position before reading, so they can be called in any order; the
      // offsets do not depend on the page size.
      buf.position(1024);
      return buf.getInt();
    }

    long getLastPage() {
      buf.position(1028);
      // Masks to an unsigned value: stored bytes FF FF FF FF make getInt return -1, which becomes
      // 4294967295.
      return buf.getInt() & 0xffffffffL;
    }

    UUID getUuid() {
      buf.position(1036);
      // The 16 bytes are read big-endian as two longs, then the order is restored so later getInt
      // calls still read little-endian.
      buf.order(ByteOrder.BIG_ENDIAN);
      UUID uuid = new UUID(buf.getLong(), buf.getLong());
      buf.order(ByteOrder.LITTLE_ENDIAN);
      return uuid;
    }

    String getVolumeName() {
      buf.position(1052);
      byte[] bytes = new byte[16];
      buf.get(bytes);

      // Cuts the 16 bytes at the first zero byte: "swap" followed by zeros gives "swap", a zero
      // first byte gives an empty string, and with no zero all 16 bytes are kept.
      int len = bytes.length;
      for (int i = 0; i < bytes.length; i++) {
        if (bytes[i] == 0) {
          len = i;
          break;
        }
      }

      return new String(bytes, 0, len, StandardCharsets.US_ASCII);
    }
  }

  /**
   * One row of /proc/swaps with value equality over all five fields; size, used and priority are
   * parsed but not carried into SwapSpace.
   */
  @VisibleForTesting
  static class Entry {
    final String filename;
    final String type;
    final long size;
    final long used;
    final long priority;

    Entry(String filename, String type, long size, long used, long priority) {
      this.filename = filename;
      this.type = type;
      this.size = size;
      this.used = used;
      this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Entry entry = (Entry) o;
      return size == entry.size && used == entry.used && priority == entry.priority &&
          Objects.equals(filename, entry.filename) && Objects.equals(type, entry.type);
    }

    @Override
    public int hashCode() {
      return Objects.hash(filename, type, size, used, priority);
    }
  }

  @VisibleForTesting
  static class Parser {

    private static final byte LF = (byte) '\n';
    private static final byte TAB = (byte) '\t';
    private static final byte SPC = (byte) ' ';

    static List<Entry> parse(InputStream in) throws IOException {
      // Lines are assembled in this 64 KiB buffer, so no single line may be longer than it.
      final byte[] buf = new byte[64 * 1024];
      ArrayList<Entry> entries = new ArrayList<>();

      boolean skippedHeader = false;

      int len, rem;
      // Each read appends after the remainder carried from the previous pass, and the loop ends
      // when the stream reports its end.
      for (int from = 0; -1 != (len = in.read(buf, from, buf.length - from)) && len != 0; from = rem) {
        // len now counts all valid bytes in the buffer, including the carried-over remainder.
        len += from;
        from = 0;

        int eol = find(buf, LF, from, len);
        // A full buffer with no newline anywhere means the line cannot fit in the buffer; a short
        // read without one is kept and the next read continues after it.
        if (eol == -1) {
          if (len == buf.length) {
            throw new IllegalArgumentException("line too long");
          }
          rem = len;
          continue;
        }
        do {
          if (skippedHeader) {
            // The range from..eol excludes the newline itself.
            entries.add(parseLine(buf, from, eol));
          } else {
            // The first line of /proc/swaps is a column header.
            skippedHeader = true;
          }
          // For the bytes "hdr\nA\nB", the header line is skipped and "A" is parsed. from then
          // points at "B", which has no newline, so "B" becomes the remainder.
          from = eol + 1;
          eol = find(buf, LF, from, len);
        } while (eol != -1);

        // Move the unterminated remainder to the start of the buffer.
        rem = len - from;
        System.arraycopy(buf, from, buf, 0, rem);
      }

      return entries;
    }

    /**
     * Searches the half-open range [start, end) and returns -1 when the byte is absent.
     */
    private static int find(byte[] b, byte val, int start, int end) {
      for (int i = start; i < end; i++) {
        if (b[i] == val) {
          return i;
        }
      }
      return -1;
    }

    private static Entry parseLine(byte[] buf, int start, int end) {
      ProcUtil.Field[] fields = splitFields(buf, start, end);
      // Exactly five fields are required; the exception aborts the whole parse, not just this row.
      if (fields.length != 5) {
        throw new IllegalArgumentException("Invalid number of fields in /proc/swaps");
      }
      String filename = ProcUtil.getUnmangledString(buf, fields[0]);
      String type = ProcUtil.getUnmangledString(buf, fields[1]);
      long size = ProcUtil.parseDecimalLong(buf, fields[2]);
      long used = ProcUtil.parseDecimalLong(buf, fields[3]);
      long priority = ProcUtil.parseDecimalLong(buf, fields[4]);

      return new Entry(filename, type, size, used, priority);
    }

    private static ProcUtil.Field[] splitFields(byte[] buf, int start, int end) {
      ArrayList<ProcUtil.Field> fields = new ArrayList<>();

      boolean inField = false;
      int from = start;
      // Any run of spaces or tabs separates fields, and leading or trailing whitespace adds none.
      // So "  /dev/sda2\tpartition   100  0 -2" yields five fields, each with an exclusive end.
      for (int i = start; i < end; i++) {
        if (inField) {
          // whitespace ends the field
          if (buf[i] == SPC || buf[i] == TAB) {
           inField = false;
           fields.add(new ProcUtil.Field(from, i));
          }
        } else {
          if (buf[i] != SPC && buf[i] != TAB) {
            inField = true;
            from = i;
          }
        }
      }
      // Closes a field that runs to the end of the line, since the last field has no whitespace
      // after it.
      if (inField) {
        fields.add(new ProcUtil.Field(from, end));
      }
      return fields.toArray(new ProcUtil.Field[0]);
    }
  }

  /**
   * Details of an active swap space, as read from its header.
   */
  public static class SwapSpace {
    private final Path path;
    private final Type type;
    private final long pageSize;
    private final long version;
    private final long lastPage;
    private final UUID uuid;
    private final String volumeName;

    /**
     * The classification of the swap space on disk
     */
    public enum Type {
      /**
       * Swap space on a regular file
       */
      FILE,
      /**
       * Swap space on a block device, i.e. a partition
       */
      PARTITION
    }

    @VisibleForTesting
    SwapSpace(Path path, Type type, long pageSize, long version, long lastPage, UUID uuid, String
        volumeName) {
      this.path = path;
      this.type = type;
      this.pageSize = pageSize;
      this.version = version;
      this.lastPage = lastPage;
      this.uuid = uuid;
      this.volumeName = volumeName;
    }

    /**
     * @return the path to the swap space
     */
    public Path getPath() {
      return path;
    }

    /**
     * @return the type of the swap space
     */
    public Type getType() {
      return type;
    }

    /**
     * @return the page size in bytes
     */
    public long getPageSize() {
      return pageSize;
    }

    public long getVersion() {
      return version;
    }

    public long getLastPage() {
      return lastPage;
    }

    public UUID getUuid() {
      return uuid;
    }

    public String getVolumeName() {
      return volumeName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      SwapSpace swapSpace = (SwapSpace) o;
      return pageSize == swapSpace.pageSize &&
          version == swapSpace.version &&
          lastPage == swapSpace.lastPage &&
          Objects.equals(path, swapSpace.path) &&
          type == swapSpace.type &&
          Objects.equals(uuid, swapSpace.uuid) &&
          Objects.equals(volumeName, swapSpace.volumeName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(path, type, pageSize, version, lastPage, uuid, volumeName);
    }

    @Override
    public String toString() {
      return "SwapDetail{" +
          "path=" + path +
          ", type=" + type +
          ", pageSize=" + pageSize +
          ", version=" + version +
          ", pages=" + lastPage +
          ", uuid='" + uuid + '\'' +
          ", volumeName='" + volumeName + '\'' +
          '}';
    }
  }
}
