package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Optional;

/**
 * Common interface for recall stub parsers.
 */
interface RsRecallStubInfoParser {

    /**
     * Parses recall stub information from reparse point data.
     *
     * @param reparsePointData the reparse point data.
     * @param reparsePointDataCount the number of bytes read into the reparse buffer.
     * @return the extracted recall stub info if found
     * @throws IOException if an I/O-error occurs.
     */
    Optional<RsRecallStubInfo> getRecallStubInfoFromReparseData(byte[] reparsePointData, int reparsePointDataCount) throws IOException;

}
