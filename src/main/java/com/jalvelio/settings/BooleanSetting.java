/*
 * Describes a boolean setting by key and default. The value itself lives in the SettingStore
 * passed to each call, so one instance serves any number of stores. Reads take a Boolean from the
 * store and fall back to the default when it is null. Writes and resets are forwarded to the
 * store, and accept picks the visitor's boolean overload.
 */
package com.jalvelio.settings;

import com.google.common.base.Preconditions;

/**
 * A boolean setting.
 *
 */
public class BooleanSetting
    implements Setting
{
    /**
     * This is queried on each read that finds no stored value, so a computed default may differ
     * from one read to the next.
     */
    public static interface DefaultSupplier
    {
        public boolean get();
    }

    private static class ConstantDefaultSupplier
        implements DefaultSupplier
    {
        private final boolean defaultValue;

        public ConstantDefaultSupplier(boolean defaultValue)
        {
            this.defaultValue = defaultValue;
        }

        @Override
        public boolean get()
        {
            return defaultValue;
        }
    }

    private final String key;

    private final DefaultSupplier defaultSupplier;

    public BooleanSetting(final String key, final boolean defaultValue)
    {
        this(key, new ConstantDefaultSupplier(defaultValue));
    }

    public BooleanSetting(final String key, final DefaultSupplier defaultSupplier)
    {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(defaultSupplier, "defaultSupplier");

        this.key = key;
        this.defaultSupplier = defaultSupplier;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    public boolean getDefault()
    {
        return defaultSupplier.get();
    }

    @Override
    public boolean isProfiled(final SettingStore store)
    {
        return store.isProfiled(this);
    }

    public boolean getValue(final SettingStore store)
    {
        final Boolean value = (Boolean)store.getValue(this);
        // Unboxing happens only on the non-null branch, so an unset value never throws here.
        return value == null ? defaultSupplier.get() : value;
    }

    public void setValue(final SettingStore store, final boolean value)
    {
        store.setValue(this, value);
    }

    @Override
    public void reset(final SettingStore store)
    {
        store.reset(this);
    }

    @Override
    public void accept(final SettingVisitor visitor)
    {
        visitor.visit(this);
    }
}
