/*
 * IOException carrying the localized "offline" message, with the unreachable path kept separately
 * and exposed through getPath.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;

import java.io.IOException;

public class MissingMountPointException extends IOException {

    private final String path;

    MissingMountPointException(StringResource strRes, String path) {
        super(strRes.getString("offline"));
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
