/*
 * Inspects a backup's payload files on disk. It lists files ending in .pc in the layout's backup
 * directory and reads their headers to estimate whether the backup is full or incremental. It also
 * collects the container ids referenced by a payload and classifies a thumbprint's hash type as
 * self-contained or not. getEstimatedBackupMode builds on getPayloadPaths; the other methods stand
 * alone.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.payload.ReferenceResult;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadReader;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Payloads {

  private static final Logger LOGGER = LoggerFactory.getLogger(Payloads.class);

  private final FileService fileService;

  public Payloads(FileService fileService) {
    this.fileService = fileService;
  }

  public ImmutableList<Path> getPayloadPaths(LayoutInfo layoutInfo, StringResource strRes) {
    ImmutableList.Builder<Path> result = new ImmutableList.Builder<>();
    try {
      Path backupPath = layoutInfo.getBackupPath();
      // The filter tests the whole path string, so only paths ending exactly in .pc qualify. An
      // IOException while listing is logged, and the paths gathered before it are still returned,
      // so a failed listing looks like a short or empty one.
      try (DirectoryStream<Path> dirStream =
          fileService.newDirectoryStream(backupPath, entry -> entry.toString().endsWith(".pc"))){
        for(Path p : dirStream){
          result.add(p);
        }
      }
    } catch (IOException e) {
      LOGGER.error(strRes.getString("error.searching.for.pc.files"), e);
    }
    return result.build();
  }

  /**
   * Checks the payload headers of the backup. If at least one payload is partial, returns incremental;
   * otherwise returns full. This is only an estimate.
   * @throws IOException
   */
  public BackupMode getEstimatedBackupMode(LayoutInfo layoutInfo, StringResource strRes) throws IOException {
    List<Path> paths = getPayloadPaths(layoutInfo, strRes);
    for (Path path : paths) {
      try (SeekableByteChannel channel =
          Files.newByteChannel(path, StandardOpenOption.READ);
          SeekableByteChannelSnapshotDataInput dataInput =
              new SeekableByteChannelSnapshotDataInput(channel)) {
        // Header parse failures propagate as IOException; the scan stops at the first PARTIAL
        // payload, so later files are not opened.
        PayloadHeader header = PayloadHeader.parse(dataInput);
        if (header.getPayloadType() == PayloadType.PARTIAL) {
          return BackupMode.INCREMENTAL;
        }
      }
    }
    return BackupMode.FULL; //if there were no versions of the backup or no versions were partial, then assume a full backup
  }


  public Collection<Short> getPayloadReferencedContainerIds(PayloadReaderProvider payloadReaderProvider) throws IOException {
    Set<Short> referencedContainerIds = new HashSet<>();
    // The loop ends only at END_OF_ENTRIES; entry types other than REFERENCE are skipped, and the
    // set collapses repeated container ids.
    try (PayloadReader payloadReader = payloadReaderProvider.from(0, 0, 0)) {
      while (true) {
        PayloadEntryReaderResult result = payloadReader.readEntry();
        switch (result.getType()) {
          case REFERENCE:
            ReferenceResult referenceResult = (ReferenceResult) result;
            referencedContainerIds.add(referenceResult.getContainerId());
            break;
          case END_OF_ENTRIES:
            return referencedContainerIds;
        }
      }
    }
  }

  public static boolean isDataSelfContained(Thumbprint thumbprint) {
    HashType type = thumbprint.getHash().getType();
    // The hash types used for patch entries return false, NONE and EMBEDDED return true, and any
    // other type throws IllegalStateException.
    switch (type) {
      case MD5:
      case SHA256:
      case COMPOUND:
        return false;
      case EMBEDDED:
      case NONE:
        return true;
      default:
        throw new IllegalStateException("unknown thumbprint hash type: " + type);
    }
  }

}
