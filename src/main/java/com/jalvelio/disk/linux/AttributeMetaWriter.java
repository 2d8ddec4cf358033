/*
 * Restores attribute flags stored under LINUX_ATTR_INFO by decoding the extra data's bytes back to
 * an int with AttrEncoder and applying that value to the target path. isExtra and getKey mark
 * which stored extra entry this writer consumes.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.disk.unix.output.UnixContainerMetaWriter;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;
import com.talrotro.linux.system.NativeFileSystemUtil;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(LinuxCondition.class)
public class AttributeMetaWriter implements UnixContainerMetaWriter, UnixItemMetaWriter {

  public boolean isExtra() {
    return true;
  }

  public String getKey() {
    return "LINUX_ATTR_INFO";
  }

  public void write(Path path, ExtraData data) throws IOException {
    // Decoding must mirror the AttrEncoder.encode call in AttributeMetaReader, or the applied
    // flags will not match those read.
    int attr = AttrEncoder.decode(data.getData());
    NativeFileSystemUtil.setAttributes(path, attr);
  }

}
