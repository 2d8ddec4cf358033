/*
 * Creates a swap file meta reader holding the swap spaces that are active when create is called.
 * If listing fails, the failure is logged as a warning and the list stays empty, so the reader
 * matches no files.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReaderFactory;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.talrotro.linux.system.Swap;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(LinuxCondition.class)
public class SwapFileMetaReaderFactory implements UnixItemMetaReaderFactory {

    private final StringResource strRes;

    @Autowired
    SwapFileMetaReaderFactory(StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    public UnixItemMetaReader create() {
        // Memoized, so the logger is looked up only when the first warning is logged.
        Supplier<Logger> log =
                Suppliers.memoize(() -> LoggerFactory.getLogger(SwapFileMetaReaderFactory.class));
        // Handed to Swap, so it can report problems while it lists swap spaces.
        BiConsumer<String, Throwable> warningLogger = (msg, cause) -> log.get()
                .warn(strRes.format("unable.to.list.swap.spaces.0", msg), cause);

        // This empty default is kept if listing throws.
        List<Swap.SwapSpace> swapSpaces = Collections.emptyList();
        try {
            swapSpaces = new Swap(warningLogger).getActiveSwapSpaces();
        } catch (Exception ex) {
            log.get().warn(strRes.format("unable.to.list.swap.spaces.0", ex.getMessage()), ex);
        }
        return new SwapFileMetaReader(swapSpaces);
    }
}
