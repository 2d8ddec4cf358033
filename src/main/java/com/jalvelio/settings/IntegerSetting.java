/*
 * Describes an int setting by key and default, with the value held by the SettingStore given to
 * each call. getValue expects an Integer or null from the store and returns the default for null.
 * setValue boxes the int before forwarding it.
 */
package com.jalvelio.settings;

import com.google.common.base.Preconditions;

/**
 * An integer setting.
 *
 */
public class IntegerSetting
    implements Setting
{
    /**
     * This is called afresh whenever a read finds nothing stored, so its answer is not cached.
     */
    public static interface DefaultSupplier
    {
        public int get();
    }

    private static class ConstantDefaultSupplier
        implements DefaultSupplier
    {
        private final int defaultValue;

        public ConstantDefaultSupplier(int defaultValue)
        {
            this.defaultValue = defaultValue;
        }

        @Override
        public int get()
        {
            return defaultValue;
        }
    }

    private final String key;

    private final DefaultSupplier defaultSupplier;

    /**
     * Wraps a fixed value in ConstantDefaultSupplier so both constructors share one code path.
     */
    public IntegerSetting(final String key, final int defaultValue)
    {
        this(key, new ConstantDefaultSupplier(defaultValue));
    }

    public IntegerSetting(final String key, final DefaultSupplier defaultSupplier)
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

    public int getDefault()
    {
        return defaultSupplier.get();
    }

    @Override
    public boolean isProfiled(final SettingStore store)
    {
        return store.isProfiled(this);
    }

    public int getValue(final SettingStore store)
    {
        final Integer value = (Integer)store.getValue(this);
        // A null from the store, for example after reset, yields getDefault's value. A stored Long
        // here would fail the Integer cast.
        return value == null ? defaultSupplier.get() : value;
    }

    public void setValue(final SettingStore store, final int value)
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
