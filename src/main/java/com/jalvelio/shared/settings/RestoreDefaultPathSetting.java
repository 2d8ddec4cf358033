/*
 * A string setting whose default restore folder comes from the running platform rather than from a
 * constant.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;
import com.sun.jna.Platform;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class RestoreDefaultPathSetting extends StringSetting {

    public static final String KEY = "restore.default.path";

    RestoreDefaultPathSetting() {
        // The constructor passes a method reference in place of a fixed value, so the path is
        // computed when the base class invokes it.
        super(KEY, RestoreDefaultPathSetting::getDefaultPath);
    }

    private static String getDefaultPath() {
        // If SystemDrive is unset, getenv returns null and the File resolves "Restore" against the
        // working directory.
        if (Platform.isWindows()) {
            return new File(System.getenv("SystemDrive"), "Restore").getAbsolutePath();
        } else {
            return new File(System.getProperty("user.home"), "Restore").getAbsolutePath();
        }
    }

}
