/*
 * Answers whether a settings key belongs to the read-only set.
 */
package com.jalvelio.ui.settings;

public interface ReadOnlySettingsKeystore
{
    boolean containsKey(String key);
}
