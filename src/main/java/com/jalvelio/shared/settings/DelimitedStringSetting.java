/*
 * Base for string settings whose stored value is a list split on a regular expression; subclasses
 * in this package choose the key, the default and the delimiter, and callers read the parts as a
 * list or a set.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public abstract class DelimitedStringSetting extends StringSetting {
    /**
     * Used as a String.split regex, so characters such as "." or "|" must be escaped to act as
     * literal delimiters.
     */
    private final String delimiterRegex;

    DelimitedStringSetting(String key, String defaultValue, String delimiterRegex) {
        super(key, defaultValue);
        this.delimiterRegex = delimiterRegex;
    }

    DelimitedStringSetting(String key, StringSetting.DefaultSupplier defaultSupplier, String delimiterRegex) {
        super(key, defaultSupplier);
        this.delimiterRegex = delimiterRegex;
    }

    /**
     * The HashSet drops duplicates and ordering; use getValuesList when either matters.
     */
    public Set<String> getValuesSet(SettingStore settingStore) {
        return Sets.newHashSet(getValues(settingStore));
    }

    private String[] getValues(SettingStore settingStore) {
        // Trimming first and returning an empty array for blank values avoids split producing one
        // empty element; " a:b " with ":" gives [a, b], but "a: b" keeps " b" untrimmed.
        String value = getValue(settingStore).trim();
        return value.isEmpty() ? new String[]{} : value.split(delimiterRegex);
    }

    public List<String> getValuesList(SettingStore settingStore) {
        return Lists.newArrayList(getValues(settingStore));
    }
}
