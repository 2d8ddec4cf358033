/*
 * Describes a long setting by key and default, with the value held in the SettingStore given to
 * each call. Reads cast the store's result to Long and use the default when it is null. Writes box
 * the long and forward it, and accept picks the visitor's long overload.
 */
package com.jalvelio.settings;

import com.google.common.base.Preconditions;

/**
 * A long setting.
 *
 */
public class LongSetting
    implements Setting
{
    /**
     * Its get runs on every read that finds no value, never once at construction.
     */
    public static interface DefaultSupplier
    {
        public long get();
    }

    private static class ConstantDefaultSupplier
        implements DefaultSupplier
    {
        private final long defaultValue;

        public ConstantDefaultSupplier(long defaultValue)
        {
            this.defaultValue = defaultValue;
        }

        @Override
        public long get()
        {
            return defaultValue;
        }
    }

    private final String key;

    private final DefaultSupplier defaultSupplier;

    public LongSetting(final String key, final long defaultValue)
    {
        this(key, new ConstantDefaultSupplier(defaultValue));
    }

    public LongSetting(final String key, final DefaultSupplier defaultSupplier)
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

    public long getDefault()
    {
        return defaultSupplier.get();
    }

    @Override
    public boolean isProfiled(final SettingStore store)
    {
        return store.isProfiled(this);
    }

    public long getValue(final SettingStore store)
    {
        final Long value = (Long)store.getValue(this);
        // The store must hand back a Long, not an Integer: a boxed Integer fails this cast even
        // when the number fits.
        return value == null ? defaultSupplier.get() : value;
    }

    public void setValue(final SettingStore store, final long value)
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
