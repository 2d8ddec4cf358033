/*
 * Supplies the fixed root node name for the UI's user preferences.
 */
package com.jalvelio.ui.app;

public class UiPersistenceNodeResolver {
    private static final String ROOT_NODE_PATH_NAME = "talrotro_05afb580";

    String resolveRoot() {
        return ROOT_NODE_PATH_NAME;
    }
}
