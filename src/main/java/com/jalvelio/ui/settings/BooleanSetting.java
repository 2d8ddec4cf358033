/*
 * A boolean value read from and written to a UiSettings passed in on each call.
 */
package com.jalvelio.ui.settings;

public interface BooleanSetting
{

    boolean getValue(UiSettings settings);

    void setValue(UiSettings settings, boolean value);
}
