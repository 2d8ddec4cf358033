/*
 * Iterates over the streams of one backup read; nextStream returns null once no further header can
 * be read, and close ends the read.
 */
package com.jalvelio.disk.win32;

import java.io.Closeable;
import java.io.IOException;

interface BackupReadContext extends Closeable {

    BackupOperatorStream nextStream() throws IOException;
}
