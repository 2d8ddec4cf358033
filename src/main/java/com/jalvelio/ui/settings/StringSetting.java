/*
 * A string value read from and written to a UiSettings passed in on each call.
 */
package com.jalvelio.ui.settings;

public interface StringSetting
{
    String getValue(UiSettings settings);

    void setValue(UiSettings settings, String value);
}
