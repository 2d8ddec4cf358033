/*
 * Reads one optional extra-data item for a scanned item, and builds the log message that is used
 * when that read throws IOException.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;
import java.util.Optional;

public interface UnixItemMetaReader {
    Optional<ExtraItem> read(ScanItem item) throws IOException;

    String createErrorMessage(ScanItem scanItem, StringResource strRes);
}
