package com.jalvelio.registry.win32;

/**
 * Options for opening registry keys.
 */
public enum RegistryOpenOption {

    /**
     * This key is not volatile; this is the default.
     */
    NON_VOLATILE(0),

    /**
     * The key is opened with the access required to back up or restore it.
     */
    BACKUP_RESTORE(4);

    /**
     * Raw flag value; openKey ORs together the values of all the options it is given.
     */
    private final int option;

    RegistryOpenOption(int option) {
        this.option = option;
    }

    int getOption() {
        return option;
    }
}
