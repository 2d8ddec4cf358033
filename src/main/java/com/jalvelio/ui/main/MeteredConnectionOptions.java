/*
 * Two metered-connection choices, each carrying a fixed integer code.
 */
package com.jalvelio.ui.main;

enum MeteredConnectionOptions {
    BACKUP_ANYWAY(0),
    NO(1);

    int value;

    MeteredConnectionOptions(int value) {
        this.value = value;
    }
}
