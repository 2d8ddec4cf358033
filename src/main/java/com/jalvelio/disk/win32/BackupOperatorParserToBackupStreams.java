/*
 * Minimal contract for objects whose backup streams are read through a fresh context and whose
 * resources are released on close.
 */
package com.jalvelio.disk.win32;

import java.io.Closeable;

interface BackupOperatorParserToBackupStreams extends Closeable {

    BackupReadContext newReadContext();
}
