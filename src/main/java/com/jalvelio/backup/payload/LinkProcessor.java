/*
 * Callback that takes one scanned link entry for processing.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.scan.ScanNodeLink;

interface LinkProcessor {
    void process(ScanNodeLink link);
}
