/*
 * Marks files that are active swap spaces during a scan by attaching encoded swap details to the
 * scanned item. A file that is not a swap space gets no extra item. Swap spaces are looked up by
 * path in a map built once, when the reader is constructed.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.disk.unix.ExtraItem;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.scan.ScanItem;
import com.talrotro.linux.system.Swap;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Conditional;

@Conditional(LinuxCondition.class)
public class SwapFileMetaReader implements UnixItemMetaReader {

    private final Map<Path, Swap.SwapSpace> swapSpaces;

    SwapFileMetaReader(List<Swap.SwapSpace> swapSpaces) {
        // Collectors.toMap throws IllegalStateException if two swap spaces report the same path.
        this.swapSpaces =
                swapSpaces.stream().collect(Collectors.toMap(Swap.SwapSpace::getPath, s -> s));
    }

    @Override
    public Optional<ExtraItem> read(ScanItem item) {
        // A match needs the item's display path to equal the swap's Path exactly. The size stored
        // is the scanned item's size, not a value read from the swap space.
        Path path = Paths.get(item.getPath().getDisplayPath(File.separator));
        Swap.SwapSpace swap = swapSpaces.get(path);
        if (swap != null) {
            SwapInfoEncoder.SwapInfo info = new SwapInfoEncoder.SwapInfo(
                    item.getSize(),
                    swap.getVersion(),
                    swap.getUuid(),
                    swap.getVolumeName()
            );
            ExtraData value = ExtraData.of(SwapInfoEncoder.encode(info));
            // This key is the same one that SwapFileMetaWriter returns from getKey.
            return Optional.of(new ExtraItem("LINUX_SWAPFILE_INFO", value));
        }
        return Optional.empty();
    }

    @Override
    public String createErrorMessage(ScanItem item, StringResource strRes) {
        return "";
    }
}
