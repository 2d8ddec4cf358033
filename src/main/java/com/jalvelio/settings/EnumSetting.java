/*
 * Describes an enum setting by key, default supplier and enum class, with values kept in the
 * SettingStore passed to each call. The store hands back the constant's name as a String, which
 * getValue converts with Enum.valueOf against klass. An unset value yields the default.
 */
package com.jalvelio.settings;

import com.google.common.base.Preconditions;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An enum setting.
 *
 */
public class EnumSetting<T extends Enum<T>>
    implements Setting
{

    private final String key;

    private final Supplier<T> defaultSupplier;

    /**
     * The generic type is erased at run time, so Enum.valueOf needs this class to look up the
     * stored name.
     */
    private final Class<T> klass;

    public EnumSetting(final String key, final T defaultValue, final Class<T> klass)
    {
        this(key, () -> defaultValue, klass);
    }

    public EnumSetting(final String key, final Supplier<T> defaultSupplier, final Class<T> klass)
    {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(defaultSupplier, "defaultSupplier");
        Preconditions.checkNotNull(klass, "klass");

        this.key = key;
        this.defaultSupplier = defaultSupplier;
        this.klass = klass;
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

    public T getDefault()
    {
        return defaultSupplier.get();
    }

    public T getValue(final SettingStore store)
    {
        final String value = (String)store.getValue(this);
        try
        {
            // Names match case-sensitively: with a constant RED, stored text "red" throws and
            // falls into the catch.
            return value == null ? defaultSupplier.get() : Enum.valueOf(klass, value);
        }
        catch (final IllegalArgumentException ex)
        {
            Logger log = LoggerFactory.getLogger(getClass());
            log.debug("Ignoring invalid value '" + value + "' for setting '" + getKey() + "', using default value");
            // Clearing the unknown name means later reads see an unset value and take the default
            // directly, instead of failing and logging again.
            store.reset(this);
            return defaultSupplier.get();
        }
    }

    public void setValue(final SettingStore store, final T value)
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
