/*
 * Restores the extended attributes stored under LINUX_XATTR_INFO so that the target ends up with
 * exactly the decoded set. It takes a snapshot of the current attributes, writes the decoded ones,
 * and then removes each earlier key that is absent from the decoded list. Every native call here
 * uses NOFOLLOW_LINKS, so a symlink is changed itself and not its target.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.disk.unix.output.UnixContainerMetaWriter;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;
import com.talrotro.linux.system.NativeFileSystemUtil;
import com.talrotro.linux.system.NoSuchAttributeException;
import com.talrotro.linux.system.XAttr;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(LinuxCondition.class)
public class ExtendedAttributeMetaWriter implements UnixContainerMetaWriter, UnixItemMetaWriter {

  public boolean isExtra() {
    return true;
  }

  public String getKey() {
    return "LINUX_XATTR_INFO";
  }

  public void write(Path path, ExtraData data) throws IOException {
    List<XAttr> newAttributes = XAttrEncoder.decode(data.getData());

    // The existing list is captured before writing so that the removal pass can compare the old
    // keys against the new ones.
    final List<XAttr> existingAttributes = NativeFileSystemUtil.getExtendedAttributes(path,
        new LinkOption[] {LinkOption.NOFOLLOW_LINKS});
    // Because writing comes first and removal second, keys present in both lists are overwritten
    // in place and never deleted.
    NativeFileSystemUtil.setExtendedAttributes(path, newAttributes, 0,
        new LinkOption[] {LinkOption.NOFOLLOW_LINKS});

    removeOldAttributes(path, existingAttributes, newAttributes);
  }

  private void removeOldAttributes(Path path, List<XAttr> existingAttributes,
      List<XAttr> newAttributes) throws IOException {
    // Keys are byte arrays, so matching uses Arrays.equals on their contents. Example: existing
    // keys a and b with decoded key a; a counts as replaced and only b is removed.
    List<byte[]> newKeys = newAttributes.stream().map(XAttr::getKey).collect(Collectors.toList());

    for (XAttr existingAttr : existingAttributes) {
      boolean wasReplaced = newKeys.stream()
          .anyMatch(newKey -> Arrays.equals(existingAttr.getKey(), newKey));
      if (!wasReplaced) {
        try {
          NativeFileSystemUtil.removeExtendedAttribute(path, existingAttr.getKey(),
              new LinkOption[] {LinkOption.NOFOLLOW_LINKS});
        } catch (NoSuchAttributeException e) {
          /* attribute is already gone, nothing left to remove */
        }
      }
    }
  }

}
