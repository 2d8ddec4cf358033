/*
 * Reads the target of a symbolic link item and returns it as extra data under the
 * UNIX_SYMLINK_INFO key.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class UnixSymlinkMetaReader implements UnixItemMetaReader {

  public UnixSymlinkMetaReader() {}

  @Override
  public Optional<ExtraItem> read(ScanItem item) throws IOException {
    // Items that are not links yield an empty Optional with no filesystem access.
    if (item.isLink()) {
      Path link = Paths.get(item.getPhysicalPath());
      // Reads the link itself, not its target. An IOException from readSymbolicLink propagates to
      // the caller.
      Path target = Files.readSymbolicLink(link);
      ExtraData value = ExtraData.of(target.toString());
      return Optional.of(new ExtraItem("UNIX_SYMLINK_INFO", value));
    } else {
      return Optional.empty();
    }
  }

  @Override
  public String createErrorMessage(ScanItem item, StringResource strRes) {
    // Builds the message from the item's physical path using the skip-symlink-target resource key.
    return strRes.format("skipping.symlink.target.for.0", new Object[] {item.getPhysicalPath()});
  }
}
