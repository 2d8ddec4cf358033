/*
 * Adds the Win32 stream attributes to the generic disk stream read during a backup.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.disk.DiskStream;

interface BackupOperatorStream extends DiskStream {

    Win32StreamAttributeSet getAttributeSet();
}
