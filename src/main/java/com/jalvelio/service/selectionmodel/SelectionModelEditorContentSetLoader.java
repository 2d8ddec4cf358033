package com.jalvelio.service.selectionmodel;

import com.jalvelio.settings.SettingStore;

import java.io.IOException;

/**
 * Defines the contract for a selection editor content set loader.
 */
public interface SelectionModelEditorContentSetLoader {

    /**
     * Loads the current content set from a settings storage.
     *
     * @param settingStore the settings storage to load from.
     * @return the loaded content set.
     * @throws IOException if it fails to read the file set.
     */
    SelectionModelEditorContentSet load(SettingStore settingStore) throws IOException;
}
