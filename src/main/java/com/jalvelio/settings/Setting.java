/*
 * Contract shared by typed settings: key, store-backed profiling and reset, and visitor dispatch.
 */
package com.jalvelio.settings;

public interface Setting
{
    public String getKey();

    public boolean isProfiled(final SettingStore store);

    public void reset(final SettingStore store);

    public void accept(final SettingVisitor visitor);
}
