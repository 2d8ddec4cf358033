/*
 * Checked exception whose message is the localized text for an unrecognized volume file system.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

class UnknownFileSystemException extends Exception {

    UnknownFileSystemException(StringResource strRes) {
        super(strRes.getString("the.volume.does.not.contain.a.recognized.file.system"));
    }
}
