/*
 * Describes a string setting by key and default supplier, with the value held in whichever
 * SettingStore each call receives. Stored text is returned as it is, and an unset value (null from
 * the store) falls back to the supplier.
 */
package com.jalvelio.settings;

import com.google.common.base.Preconditions;

/**
 * A string setting.
 *
 */
public class StringSetting
    implements Setting
{
    /**
     * Custom suppliers are not checked, so with one that returns null, getValue can return null.
     */
    public static interface DefaultSupplier
    {
        public String get();
    }

    private static class ConstantDefaultSupplier
        implements DefaultSupplier
    {
        private final String defaultValue;

        public ConstantDefaultSupplier(String defaultValue)
        {
            // A constant default must be non-null, so a setting built with a fixed default never
            // returns null from getValue.
            Preconditions.checkNotNull(defaultValue, "defaultValue");

            this.defaultValue = defaultValue;
        }

        @Override
        public String get()
        {
            return defaultValue;
        }
    }

    private final String key;

    private final DefaultSupplier defaultSupplier;

    public StringSetting(final String key, final String defaultValue)
    {
        this(key, new ConstantDefaultSupplier(defaultValue));
    }

    public StringSetting(final String key, final DefaultSupplier defaultSupplier)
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

    @Override
    public boolean isProfiled(final SettingStore store)
    {
        return store.isProfiled(this);
    }

    public String getDefault()
    {
        return defaultSupplier.get();
    }

    public String getValue(final SettingStore store)
    {
        final String value = (String)store.getValue(this);
        // An empty stored string is a real value, not unset; only null triggers the default.
        return value == null ? defaultSupplier.get() : value;
    }

    public void setValue(final SettingStore store, final String value)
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
