package com.jalvelio.common;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String resource read straight from the message properties bundle on the class path, for use
 * before (or without) the application context, e.g. to report a failed start. A key the bundle
 * lacks, or a missing bundle, gives the key back as the text so a message can still be shown.
 */
public class PropertiesStringResource implements StringResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesStringResource.class);

    public static final String DEFAULT_BUNDLE = "com.jalvelio.common.strings";

    private final ResourceBundle bundle;

    public PropertiesStringResource() {
        this(DEFAULT_BUNDLE, Locale.getDefault());
    }

    public PropertiesStringResource(final String baseName, final Locale locale) {
        this.bundle = loadBundle(baseName, locale);
    }

    private static ResourceBundle loadBundle(final String baseName, final Locale locale) {
        try {
            // The bundle is looked up with this class's own loader, so the thread's context loader
            // plays no part.
            return ResourceBundle.getBundle(baseName, locale, PropertiesStringResource.class.getClassLoader());
        } catch (MissingResourceException ex) {
            LOGGER.warn("String resource bundle {} not found; keys are shown as text", baseName);
            // A null bundle marks a missing bundle; getString then gives every key back as its
            // text.
            return null;
        }
    }

    @Override
    public String getString(final String key) {
        // containsKey is checked first because getString throws MissingResourceException for an
        // absent key.
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        LOGGER.debug("No text for string resource key {}", key);
        return key;
    }
}
