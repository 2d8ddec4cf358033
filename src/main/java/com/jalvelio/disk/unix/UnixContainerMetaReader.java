/*
 * Reads one optional extra-data item for a directory given its physical path, and builds the log
 * message that is used when that read throws IOException.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.util.Optional;

public interface UnixContainerMetaReader {
    Optional<ExtraItem> read(String physicalPath) throws IOException;

    String createErrorMessage(String physicalPath, StringResource strRes);
}
