/*
 * Loads selection editor content sets from a setting store and file set, and lists the extra
 * content entries; both methods declare IOException.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.List;

public interface SystemSelectionModelEditorContentSetFactory {

    SelectionModelEditorContentSet loadSet(SettingStore settingStore,
                                           boolean defaultSet,
                                           SelectionModelEditorFileSet selectionModelEditorFileSet) throws IOException;

    List<ContentSetObjectEntry> getContentSetObjectEntries() throws IOException;
}
