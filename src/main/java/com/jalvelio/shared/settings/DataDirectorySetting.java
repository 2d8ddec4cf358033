/*
 * Registers the "db.dir" string setting as a Spring component whose default is not a fixed string
 * but a supplier derived from the shared program data directory bean.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.startup.SharedProgramDataDirectoryLocation;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataDirectorySetting extends StringSetting {

    public static final String KEY = "db.dir";

    // Defaults to the "data" folder inside the shared program data directory.
    @Autowired
    public DataDirectorySetting(SharedProgramDataDirectoryLocation sharedProgramDataDirectoryLocation) {
        // The lambda reads the location bean only when the supplier is invoked, and it joins
        // "data" onto the parent's absolute path, so a parent of /srv/app gives /srv/app/data.
        super(KEY, () -> new File(sharedProgramDataDirectoryLocation.getSharedProgramDataDir().getAbsolutePath(), "data").getAbsolutePath());
    }
}
