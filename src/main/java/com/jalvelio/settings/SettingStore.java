/*
 * Stores values as untyped Objects, with null meaning unset. Protected methods limit direct calls
 * to this package and subclasses.
 */
package com.jalvelio.settings;

public abstract class SettingStore
{

    protected abstract boolean isProfiled(final Setting setting);

    protected abstract Object getValue(final Setting setting);

    protected abstract void setValue(final Setting setting, final Object value);

    protected abstract void reset(final Setting setting);

}
