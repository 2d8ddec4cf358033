package com.talrotro.linux.system;

import com.jalvelio.common.system.Exec;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a swap file by writing real zero bytes and then running the external mkswap tool on it;
 * there are no instances.
 */
public class SwapFile {
  private static final Logger LOG = LoggerFactory.getLogger(SwapFile.class);

  private SwapFile() {}

  /**
   * Create a swap file with the given size, swap version, {@code uuid} and volume name.
   *
   * @param path path at which the swap file should be created
   * @param size size of the swap file in bytes
   * @param version the swap version passed to mkswap
   * @param uuid if null no UUID will be written to the swap file
   * @param volumeName if null or empty no volume name will be written to the swap file
   */
  public static void createSwapFile(
      Path path, long size, long version, UUID uuid, String volumeName) throws IOException {
    // The file is fully written before mkswap runs, so every block is allocated on disk rather
    // than left as a sparse hole.
    createFullyAllocatedEmptyFile(path, size);
    mkswap(path, version, uuid, volumeName);
  }

  /**
   * Create a file with the given length, filled with zeroes so that it is fully allocated.
   *
   * @param path Path at which the file should be created
   * @param length The length of the file
   */
  private static void createFullyAllocatedEmptyFile(Path path, long length) throws IOException {
    LOG.debug("Writing {} bytes to {}", length, path);
    try {
      // Use a buffer filled with all zeroes
      byte[] buffer = new byte[128 * 1024];

      try (OutputStream stream =
          Files.newOutputStream(
              path,
              StandardOpenOption.CREATE,
              StandardOpenOption.WRITE,
              StandardOpenOption.TRUNCATE_EXISTING)) {
        // Writes in chunks of at most 128 KiB; a length of zero or less writes nothing and leaves
        // an empty file.
        for (long bytesWritten = 0; bytesWritten < length; ) {
          // The cast to int is exact because the minimum never exceeds the buffer length; for
          // example 300000 bytes are written as 131072, 131072, then 37792.
          int chunkSize = (int) Math.min(buffer.length, length - bytesWritten);
          stream.write(buffer, 0, chunkSize);
          bytesWritten += chunkSize;
        }
      }
    } catch (IOException ex) {
      // Wraps any I/O failure with the path so the caller can see which file could not be created.
      throw new IOException("Error creating swap file " + path, ex);
    }
  }

  /**
   * Invoke mkswap on a swap file
   *
   * @param path path of the swap file
   * @param version the swap version
   * @param uuid the UUID (can be null)
   * @param volumeName the volume name (can be {@code null} or empty)
   */
  private static void mkswap(Path path, long version, UUID uuid, String volumeName)
      throws IOException {
    try {
      ArrayList<String> args = new ArrayList<>();
      args.add("--swapversion");
      args.add(Long.toString(version));
      if (uuid != null) {
        args.add("--uuid");
        args.add(uuid.toString());
      }
      if (volumeName != null && !volumeName.isEmpty()) {
        args.add("--label");
        args.add(volumeName);
      }
      // An absolute path is passed so the result does not depend on the working directory of the
      // child process.
      args.add(path.toAbsolutePath().toString());

      Path mkswap = Exec.findExecutable("mkswap");
      LOG.debug("Invoking {} {}", mkswap, String.join(" ", args));
      List<String> output = Exec.execute(mkswap, args);
      LOG.debug("Output = " + String.join("\n        ", output));
    } catch (InterruptedException ex) {
      // An interrupted wait on mkswap is reported as an IOException, so callers only have to
      // handle one exception type.
      throw new IOException("Error running mkswap on swap file " + path, ex);
    }
  }
}
