/*
 * Holds a fixed set of two keys, "db.dir" and "log.dir", the same keys the data and logs directory
 * beans use. Lookups are exact, case-sensitive matches.
 */
package com.jalvelio.ui.settings;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ReadOnlySettingsKeystoreImpl implements ReadOnlySettingsKeystore
{

    private Set<String> keySet = new HashSet<>(Lists.newArrayList("db.dir", "log.dir"));

    @Override
    public boolean containsKey(String key)
    {
        return keySet.contains(key);
    }
}
