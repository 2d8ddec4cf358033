/*
 * Looks up strings by key and fills MessageFormat arguments into them.
 */
package com.jalvelio.common;

import java.text.MessageFormat;

public interface StringResource {
    String getString(String key);

    default String format(final String key, final Object... arguments) {
        return new MessageFormat(getString(key)).format(arguments);
    }

    /**
     * Returns each key itself, so format uses the key as its pattern.
     */
    StringResource UNUSED = key -> key;
}
