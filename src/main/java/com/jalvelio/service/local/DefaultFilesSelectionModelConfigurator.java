/*
 * Adds the local drive letters found in a fixed list of volumes as inclusions on one layer of a
 * layered selection model, gated by a boolean setting. The volume list is fixed when the object is
 * built, but the setting is read again on each configure call.
 */
package com.jalvelio.service.local;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.Volumes;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeLocalFilesSetting;

import java.util.List;

/**
 * SelectionModelConfigurator implementation that adds all local drive letters to the selection model
 * when the default include local files setting is enabled.
 *
 */
public class DefaultFilesSelectionModelConfigurator implements SelectionModelConfigurator {

    /**
     * Store the setting is read from on every configure call.
     */
    private final SettingStore settingStore;

    private final DefaultIncludeLocalFilesSetting defaultIncludeLocalFilesSetting;

    /**
     * Volumes supplied at construction and stored as given; drive letters are derived from them on
     * each configure call.
     */
    private final List<Volume> volumes;

    public DefaultFilesSelectionModelConfigurator(SettingStore settingStore,
                                                  DefaultIncludeLocalFilesSetting defaultIncludeLocalFilesSetting,
                                                  List<Volume> volumes) {

        this.settingStore = settingStore;
        this.defaultIncludeLocalFilesSetting = defaultIncludeLocalFilesSetting;
        this.volumes = volumes;
    }

    @Override
    public void configure(LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
        // Because the setting is checked here rather than in the constructor, a change in the
        // store takes effect on the next configure call.
        if (defaultIncludeLocalFilesSetting.getValue(settingStore)) {
            List<TreePath> driveLetters = Volumes.getLocalDriveLetters(volumes);
            // Only the TertiaryFeature authority layer is edited; inclusions on other layers are
            // left as they are.
            driveLetters.forEach(dl -> editor.getLayerEditor(Authority.TertiaryFeature).includeNode(dl));
        }
    }

}
