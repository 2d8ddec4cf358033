/*
 * A StringSetting that redeclares its two methods without changing their contract.
 */
package com.jalvelio.ui.settings;

public interface RestoreDefaultPathSetting extends StringSetting
{

    @Override
    String getValue(UiSettings settings);

    @Override
    void setValue(UiSettings settings, String value);
}
