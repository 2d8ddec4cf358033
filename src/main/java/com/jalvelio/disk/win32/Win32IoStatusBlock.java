/*
 * Holds, unchanged, the status of a native NT call together with the integer the call wrote to its
 * status-information output.
 */
package com.jalvelio.disk.win32;

public class Win32IoStatusBlock {
    private final NTSTATUS status;
    private final int information;

    Win32IoStatusBlock(final NTSTATUS status, final int information) {
        this.status = status;
        this.information = information;
    }

    public NTSTATUS getStatus() {
        return status;
    }

    public int getInformation() {
        return information;
    }
}
