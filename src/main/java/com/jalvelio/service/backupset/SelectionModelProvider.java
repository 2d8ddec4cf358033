/*
 * Declares what a selection model provider supplies: local and network selection models, a profile
 * metadata lookup and the default-include-local-files setting.
 */
package com.jalvelio.service.backupset;

import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.shared.settings.DefaultIncludeLocalFilesSetting;

public interface SelectionModelProvider
{
    BasicSelectionModel getLocalSelectionModel();

    BasicSelectionModel getNetworkSelectionModel();

    ProfileMetaLookup getProfileMetaLookup();

    DefaultIncludeLocalFilesSetting getDefaultIncludeLocalFilesSetting();
}
