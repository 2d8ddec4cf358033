package com.talrotro.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

/**
 * A configurable folder of the program, resolved from the settings it is stored in.
 */
public interface LocationPathResolver {

    Path resolvePath(SettingStore settingStore);
}
