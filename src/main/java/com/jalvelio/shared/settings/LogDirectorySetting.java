/*
 * Registers the "log.dir" string setting as a Spring component whose default is a supplier
 * returning the absolute path of the injected default log directory.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.startup.DefaultLogDirectoryLocation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogDirectorySetting extends StringSetting {

    public static final String KEY = "log.dir";

    @Autowired
    public LogDirectorySetting(DefaultLogDirectoryLocation defaultLogDirectoryLocation) {
        // The location bean is read only when the supplier is invoked, not during construction.
        super(KEY, () -> defaultLogDirectoryLocation.getDefaultLogDir().getAbsolutePath());
    }
}
