/*
 * Restores swap files on output. It decodes the 44-byte record stored under LINUX_SWAPFILE_INFO,
 * logs the path and size, and recreates the file as a swap file. The new file gets the stored
 * size, version, UUID and volume name.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;
import com.talrotro.linux.system.SwapFile;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(LinuxCondition.class)
public class SwapFileMetaWriter implements UnixItemMetaWriter {

    private static final Logger LOG = LoggerFactory.getLogger(SwapFileMetaWriter.class);

    private final StringResource strRes;

    @Autowired
    public SwapFileMetaWriter(StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    public boolean isExtra() {
        return false;
    }

    @Override
    public String getKey() {
        return "LINUX_SWAPFILE_INFO";
    }

    @Override
    public void write(Path path, ExtraData data) throws IOException {
        // decode throws IllegalArgumentException when the data is not exactly 44 bytes. That
        // happens before anything is logged or created.
        SwapInfoEncoder.SwapInfo info = SwapInfoEncoder.decode(data.getData());
        LOG.info(
                strRes.format(
                        "recreating.swap.file.0.with.size.1",
                        path,
                        Long.toString(info.size)
                )
        );
        SwapFile.createSwapFile(path, info.size, info.version, info.uuid, info.volumeName);
    }
}
