package com.jalvelio.common.vss;

import com.jalvelio.settings.SettingStore;

import java.util.List;

/**
 * Changes the model of every VSS feature for a run while it is enabled, e.g. full system recovery
 * includes all entities of every feature.
 */
public interface VssServiceCustomizer {

    /**
     * @param settingStore settings of the run
     * @return whether the customizer applies to the run.
     */
    boolean isEnabled(SettingStore settingStore);

    /**
     * @param settingStore settings of the run
     * @return whether the customizer has nothing to add to the run.
     */
    boolean isEmpty(SettingStore settingStore);

    /**
     * Applies the customization to a model editor.
     *
     * @param modelEditor the editor of a feature model
     */
    void configure(VssModelEditor modelEditor);

    /**
     * Applies the customizers in list order to the editor.
     *
     * @param customizers the customizers enabled for the run
     * @param modelEditor the editor to change
     * @param <T>         type of the editor
     * @return the same editor, for chaining
     */
    static <T extends VssModelEditor> T apply(List<VssServiceCustomizer> customizers, T modelEditor) {
        // isEnabled is not checked here; every customizer in the list is applied, in list order,
        // each working on the editor as the earlier ones left it.
        for (VssServiceCustomizer customizer : customizers) {
            customizer.configure(modelEditor);
        }
        // This is the very editor passed in, so the caller can go straight on to build().
        return modelEditor;
    }
}
