/*
 * Repeats the status value that NTSTATUS.isNoMoreFiles checks for.
 */
package com.jalvelio.disk.win32;

public class WinNtConstants {
    static final int STATUS_NO_MORE_FILES = 0x80000006;
}
