/*
 * Collects a path's extended attributes without following symbolic links, encodes the list with
 * XAttrEncoder and returns it as an extra item under LINUX_XATTR_INFO, for both containers and
 * items on Linux. A filesystem without extended attribute support gives an empty result, so
 * scanning goes on. Other I/O errors propagate, and the caller can log the text built by
 * createErrorMessage.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.disk.unix.ExtraItem;
import com.jalvelio.disk.unix.UnixContainerMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.scan.ScanItem;
import com.talrotro.linux.system.NativeFileSystemUtil;
import com.talrotro.linux.system.OperationNotSupportedException;
import com.talrotro.linux.system.XAttr;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(LinuxCondition.class)
public class ExtendedAttributeMetaReader implements UnixContainerMetaReader, UnixItemMetaReader {

  public Optional<ExtraItem> read(String path) throws IOException {
    try {
      // NOFOLLOW_LINKS makes a symlink report its own attributes rather than those of its target;
      // ExtendedAttributeMetaWriter uses the same option when restoring.
      List<XAttr> attrs = NativeFileSystemUtil.getExtendedAttributes(path,
          new LinkOption[] {LinkOption.NOFOLLOW_LINKS});
      ExtraData value = ExtraData.of(XAttrEncoder.encode(attrs));
      // A path with no extended attributes still produces an item, encoded from the empty list;
      // only the unsupported case returns Optional.empty.
      return Optional.of(new ExtraItem("LINUX_XATTR_INFO", value));
    } catch (OperationNotSupportedException e) {
      /* if extended attributes are not supported, simply return empty */
      return Optional.empty();
    }
  }

  @Override
  public Optional<ExtraItem> read(ScanItem item) throws IOException {
    return read(item.getPhysicalPath());
  }

  public String createErrorMessage(String path, StringResource strRes) {
    // The message key has one placeholder, which is filled with the path.
    return strRes.format("skipping.extended.attributes.for.0", path);
  }

  @Override
  public String createErrorMessage(ScanItem item, StringResource strRes) {
    return createErrorMessage(item.getPhysicalPath(), strRes);
  }
}
