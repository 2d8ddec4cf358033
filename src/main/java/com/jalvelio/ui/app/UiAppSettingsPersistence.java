/*
 * Loads and saves UI settings: load prefers the user preferences node named by the resolver, falls
 * back to a serialized settings file and then to defaults, while save writes only to preferences.
 * Both methods build the same node path, the resolver's root plus the gui subnode, and use the
 * same key constants, so the keys must stay in step between them. Missing placement or state keys
 * are signalled by the read helpers through BackingStoreException, which load catches to switch to
 * the file.
 */
package com.jalvelio.ui.app;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiAppSettingsPersistence {

    private static final Logger LOGGER = LoggerFactory.getLogger(UiAppSettingsPersistence.class);
    private final UiSettingsLocation location;

    static final String PREF_SUB_NODE_PATH_NAME = "gui";

    static final String PREF_KEY_PLACEMENT_X = "placement_x";

    static final String PREF_KEY_PLACEMENT_Y = "placement_y";

    static final String PREF_KEY_PLACEMENT_WIDTH = "placement_width";

    static final String PREF_KEY_PLACEMENT_HEIGHT = "placement_height";

    static final String PREF_KEY_EXTENDED_STATE = "extended_state";

    static final String PREF_KEY_SUMMARY_SHOWN = "summary_shown";

    /**
     * Constructs a settings persistence instance, using the given location as the
     * settings file to fall back on when no preferences are stored.
     * 
     * @param location
     *            the location of the settings file
     */
    public UiAppSettingsPersistence(UiSettingsLocation location) {
        this.location = location;
    }

    /**
     * Only placement, extended state and the summary flag come from preferences; other fields keep
     * UiAppSettings defaults on that path.
     */
    public UiAppSettings load(UiPersistenceNodeResolver resolver) {
        try {
            // Only the root node is checked; node() creates the gui subnode if absent, and its
            // missing keys then raise BackingStoreException in the helpers.
            if (Preferences.userRoot().nodeExists(resolver.resolveRoot())) {
                final Preferences prefs = Preferences.userRoot().node(resolver.resolveRoot()).node(PREF_SUB_NODE_PATH_NAME);

                final UiAppSettings settings = new UiAppSettings();
                readPrefPlacement(prefs, settings);
                readPrefExtendedState(prefs, settings);

                settings.setSummaryShown(prefs.getBoolean(PREF_KEY_SUMMARY_SHOWN, true));
                // Log font is not persisted to the preferences as it is not used
                settings.setLogFont(null);
                return settings;
            }

        } catch (final BackingStoreException e) {
            // Reached both for real store failures and for incomplete keys, after which the file
            // fallback below runs.
            LOGGER.error("Failed to find user settings in preferences", e);
        }
        UiAppSettings settings;
        try (FileInputStream in = new FileInputStream(location.getUiSettingsFile());
                ObjectInputStream oi = new ObjectInputStream(in)) {
            settings = (UiAppSettings) oi.readObject();
        } catch (ClassNotFoundException | IOException e) {
            // An absent, unreadable or incompatible file yields default settings instead of an
            // error.
            settings = new UiAppSettings();
        }
        // Log font is not persisted to file as it is not used
        settings.setLogFont(null);
        return settings;
    }

    public void save(UiAppSettings settings, UiPersistenceNodeResolver resolver) {
        // The file is never written here, so after a save, later loads take the preferences path
        // as long as all keys are present.
        final Preferences prefs = Preferences.userRoot().node(resolver.resolveRoot()).node(PREF_SUB_NODE_PATH_NAME);

        prefs.putInt(PREF_KEY_PLACEMENT_X, (int) settings.getPlacement().getX());

        prefs.putInt(PREF_KEY_PLACEMENT_Y, (int) settings.getPlacement().getY());

        prefs.putInt(PREF_KEY_PLACEMENT_WIDTH, (int) settings.getPlacement().getWidth());

        prefs.putInt(PREF_KEY_PLACEMENT_HEIGHT, (int) settings.getPlacement().getHeight());

        prefs.putInt(PREF_KEY_EXTENDED_STATE, settings.getExtendedState());

        prefs.putBoolean(PREF_KEY_SUMMARY_SHOWN, settings.isSummaryShown());
    }

    private void readPrefPlacement(Preferences prefs, UiAppSettings settings) throws BackingStoreException {
        // Integer.MIN_VALUE marks a missing key, so a stored value equal to it is also treated as
        // missing.
        final int x = prefs.getInt(PREF_KEY_PLACEMENT_X, Integer.MIN_VALUE);
        final int y = prefs.getInt(PREF_KEY_PLACEMENT_Y, Integer.MIN_VALUE);
        final int width = prefs.getInt(PREF_KEY_PLACEMENT_WIDTH, Integer.MIN_VALUE);
        final int height = prefs.getInt(PREF_KEY_PLACEMENT_HEIGHT, Integer.MIN_VALUE);

        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE || width == Integer.MIN_VALUE
                || height == Integer.MIN_VALUE) {
            // All four values must be present; for example, x and y stored without a width makes
            // the whole preferences load fall back to the file.
            throw new BackingStoreException(
                    "One or more key-value pairs in user preferences representing the placement of the main window couldn't be found");
        }
        settings.setPlacement(x, y, width, height);
    }

    private void readPrefExtendedState(Preferences prefs, UiAppSettings settings) throws BackingStoreException {
        final int extendedState = prefs.getInt(PREF_KEY_EXTENDED_STATE, Integer.MIN_VALUE);

        if (extendedState == Integer.MIN_VALUE) {
            throw new BackingStoreException("Key-value pair in user preferences for extended state couldn't be found");
        }
        settings.setExtendedState(extendedState);
    }
}
