/*
 * Keeps every setting as text in a String-to-String map keyed by the setting's key, converting at
 * the boundary with two visitors. ParseSettingVisitor turns stored text into a typed value, and
 * FormatSettingVisitor turns a typed value into text. Booleans, ints and longs are stored as
 * true/false or decimal text, strings as they are, and enums by constant name. A missing key reads
 * back as null, which the setting classes treat as unset, and no setting is ever reported as
 * profiled.
 */
package com.jalvelio.settings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A setting store that stores data in a Map.
 *
 */
public class MapSettingStore
    extends SettingStore
{
    private final Map<String, String> settings;

    public MapSettingStore()
    {
        this(Maps.newHashMap());
    }

    /**
     * The map is kept, not copied, so callers sharing it see every write and reset.
     */
    public MapSettingStore(final Map<String, String> settings)
    {
        this.settings = settings;
    }

    @Override
    protected boolean isProfiled(final Setting setting)
    {
        Preconditions.checkNotNull(setting, "setting");
        return false;
    }

    @Override
    public Object getValue(final Setting setting)
    {
        Preconditions.checkNotNull(setting, "setting");

        return getValue(settings, setting);
    }

    /**
     * A fresh visitor per call carries the result back, since visit methods return nothing. The
     * map parameter lets a subclass parse from a map other than its own.
     */
    protected Object getValue(final Map<String, String> settings, final Setting setting)
    {
        final ParseSettingVisitor visitor = new ParseSettingVisitor(settings);
        setting.accept(visitor);
        return visitor.getValue();
    }

    @Override
    public void setValue(final Setting setting, final Object value)
    {
        Preconditions.checkNotNull(setting, "setting");
        Preconditions.checkNotNull(value, "value");

        // The value must match the setting's type, for example an Integer for an IntegerSetting,
        // or the visitor's cast throws ClassCastException before anything is written.
        setting.accept(new FormatSettingVisitor(settings, value));
    }

    @Override
    public void reset(final Setting setting)
    {
        Preconditions.checkNotNull(setting, "setting");
        // Removing the key makes later reads return null, so the setting falls back to its
        // default.
        settings.remove(setting.getKey());
    }

    private static class ParseSettingVisitor
        implements SettingVisitor
    {
        private final Map<String, String> settings;

        private Object value;

        ParseSettingVisitor(final Map<String, String> settings)
        {
            this.settings = settings;
        }

        public Object getValue()
        {
            return value;
        }

        @Override
        public void visit(final BooleanSetting setting)
        {
            final String text = settings.get(setting.getKey());
            // Boolean.parseBoolean never throws: only "true" in any case gives true, and any other
            // text, such as "yes", gives false.
            value = text == null ? null : Boolean.parseBoolean(text);
        }

        @Override
        public void visit(final IntegerSetting setting)
        {
            final String text = settings.get(setting.getKey());
            // Non-numeric or out-of-range text, such as "3000000000" for an int, makes parseInt
            // throw NumberFormatException to the caller.
            value = text == null ? null : Integer.parseInt(text);
        }

        @Override
        public void visit(final LongSetting setting)
        {
            final String text = settings.get(setting.getKey());
            value = text == null ? null : Long.parseLong(text);
        }

        @Override
        public void visit(final StringSetting setting)
        {
            value = settings.get(setting.getKey());
        }

        @Override
        public void visit(final EnumSetting setting)
        {
            // Returns the raw name, and EnumSetting itself converts it and handles unknown names.
            value = settings.get(setting.getKey());
        }
    }

    private static class FormatSettingVisitor
        implements SettingVisitor
    {
        private final Map<String, String> settings;

        private final Object value;

        FormatSettingVisitor(final Map<String, String> settings, final Object value)
        {
            this.settings = settings;
            this.value = value;
        }

        @Override
        public void visit(final BooleanSetting setting)
        {
            final String text = Boolean.toString((Boolean)value);
            settings.put(setting.getKey(), text);
        }

        @Override
        public void visit(final IntegerSetting setting)
        {
            final String text = Integer.toString((Integer)value);
            settings.put(setting.getKey(), text);
        }

        @Override
        public void visit(final LongSetting setting)
        {
            final String text = Long.toString((Long)value);
            settings.put(setting.getKey(), text);
        }

        @Override
        public void visit(final StringSetting setting)
        {
            settings.put(setting.getKey(), (String)value);
        }

        @Override
        public void visit(final EnumSetting setting)
        {
            settings.put(setting.getKey(), ((Enum)value).name());
        }
    }
}
