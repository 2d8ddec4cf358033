package com.jalvelio.common;

/**
 * An on/off switch read from a JVM system property (e.g. -Dcom.talrotro.json.prettyPrint=true).
 */
public interface Flag {

    boolean isEnabled();

    /**
     * Runs the action only when the flag is enabled.
     */
    default void ifEnabled(final Runnable action) {
        if (isEnabled()) {
            action.run();
        }
    }

    /**
     * A flag whose state is the system property of that key, read at each call.
     */
    static Flag withKey(final String key) {
        // The property is read on every isEnabled call, so a change made after creating the flag
        // takes effect.
        return () -> isEnabled(key);
    }

    /**
     * True when the system property of that key is "true", in any case.
     */
    static boolean isEnabled(final String key) {
        // parseBoolean gives false for a missing property or for any text other than "true".
        return Boolean.parseBoolean(System.getProperty(key));
    }
}
