/*
 * Backing store that a transaction reads its profile from and writes its commit patches to.
 */
package com.jalvelio.ui.settings;

import java.util.Map;

interface UiSettingsInternal {

    Map<String, String> getProfile();

    void patch(Map<String, String> values);

}
