/*
 * Reads a path's Linux attribute flags through NativeFileSystemUtil, encodes them with AttrEncoder
 * and returns them as an extra item keyed LINUX_ATTR_INFO. The same bean serves as both a
 * container and an item metadata reader, and it is registered only when LinuxCondition holds. A
 * path whose filesystem lacks attribute support yields an empty result instead of an error.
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

import java.io.IOException;
import java.util.Optional;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(LinuxCondition.class)
public class AttributeMetaReader implements UnixContainerMetaReader, UnixItemMetaReader {

  /**
   * Only OperationNotSupportedException is turned into an empty result; an IOException from the
   * native call propagates, and callers can log the text from createErrorMessage.
   */
  public Optional<ExtraItem> read(String path) throws IOException {
    try {
      int attributes = NativeFileSystemUtil.getAttributes(path);
      ExtraData value = ExtraData.of(AttrEncoder.encode(attributes));
      // This key is the same string AttributeMetaWriter returns from getKey, which pairs the
      // stored entry with its writer.
      return Optional.of(new ExtraItem("LINUX_ATTR_INFO", value));
    } catch (OperationNotSupportedException e) {
      /* if attributes are not supported, simply return empty */
      return Optional.empty();
    }
  }

  @Override
  public Optional<ExtraItem> read(ScanItem item) throws IOException {
    // The physical path is read, not the item's logical tree path.
    return read(item.getPhysicalPath());
  }

  public String createErrorMessage(String path, StringResource strRes) {
    return strRes.format("skipping.attributes.for.0", path);
  }

  @Override
  public String createErrorMessage(ScanItem item, StringResource strRes) {
    return createErrorMessage(item.getPhysicalPath(), strRes);
  }

}
