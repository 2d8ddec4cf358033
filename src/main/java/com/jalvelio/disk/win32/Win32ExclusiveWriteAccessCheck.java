/*
 * Reports whether a file can be opened for writing with no sharing allowed, that is, whether no
 * other open handle conflicts with exclusive write access. The handle is closed at once, and any
 * failure to open it yields false.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32ExclusiveWriteAccessCheck implements ExclusiveWriteAccessCheck {

    private final static Logger LOGGER = LoggerFactory.getLogger(Win32ExclusiveWriteAccessCheck.class);

    private final Win32DiskApi diskApi;
    // backup semantics, open reparse point, open without recall
    private final int flagsAndAttributes = 36700160;

    Win32ExclusiveWriteAccessCheck(Win32DiskApi diskApi) {
        this.diskApi = diskApi;
    }

    @Override
    public boolean check(TreePath treePath) {

        final String fullPath = treePath.getFullPath(File.separator);

        // The handle exists only to test the open; try-with-resources closes it before true is
        // returned.
        try (SafeFileHandle ignored = diskApi.createFile(
                fullPath,
                Win32Constants.GENERIC_WRITE,
                0, // no shared access, our handle should be the only one
                Win32Constants.OPEN_EXISTING,
                flagsAndAttributes)) {

            return true;

        } catch (Exception ex) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not get exclusive write access to file '{}' ({})", fullPath, ex.getMessage());
            }

            return false;
        }
    }
}
