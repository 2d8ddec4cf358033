/*
 * Narrow view for classifying a reparse node: its attribute-tag information and whether that tag
 * is excluded.
 */
package com.jalvelio.disk.win32;

import java.io.Closeable;
import java.io.IOException;

interface BackupOperatorParserToIdentifyReparseNode extends Closeable {

    FileAttributeTagInformation readFileAttributeTagInfo() throws IOException;

    boolean isReparsePointSkipped(ReparseTag reparseTag);
}
