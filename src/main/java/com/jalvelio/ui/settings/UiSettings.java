/*
 * Typed access to string-valued settings by key, plus a profiling check. Setters take boxed types
 * so null can be passed, which the transaction stores as a null entry.
 */
package com.jalvelio.ui.settings;

import java.util.Map;

@SuppressWarnings("UnusedReturnValue")
public interface UiSettings {

    boolean getBoolean(String key);

    int getInteger(String key);

    String getString(String key);

    <T extends Enum<T>> T getEnum(String key, Class<T> klass);

    Map<String, String> getAll();

    boolean isProfiled(String key);

    void setBoolean(String key, Boolean value);

    void setInteger(String key, Integer value);

    void setString(String key, String value);

    void setEnum(String key, Enum<?> value);

}
