package com.jalvelio.service.backupset;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.exclusion.ExclusionsFeatureService;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemModelLoader;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The local files selection that a backup and a size calculation scan: the local backup set as
 * stored (with its filtered node rules), the global exclusions of the user and the profile, and the
 * system configurators of this platform (the full system backup on Linux), which on Windows take the
 * system model (user profiles, registry exclusions) read for the run.
 */
@Component
public class LocalFilesSelection {

    private final BackupSetService backupSetService;
    private final ExclusionsFeatureService exclusionsFeatureService;
    private final ObjectProvider<SystemSelectionModelConfiguratorFactory> systemConfigurators;
    private final WindowsSystemModelLoader windowsSystemModelLoader;
    private final StringResource strRes;

    @Autowired
    public LocalFilesSelection(BackupSetService backupSetService, ExclusionsFeatureService exclusionsFeatureService,
                               ObjectProvider<SystemSelectionModelConfiguratorFactory> systemConfigurators,
                               WindowsSystemModelLoader windowsSystemModelLoader, StringResource strRes) {
        this.backupSetService = backupSetService;
        this.exclusionsFeatureService = exclusionsFeatureService;
        this.systemConfigurators = systemConfigurators;
        this.windowsSystemModelLoader = windowsSystemModelLoader;
        this.strRes = strRes;
    }

    /**
     * @param issueHandler takes the issues the system configurators find on the volumes of the run
     */
    public FileSelectionModelEditorFunction function(TreePathFactory treePathFactory, IssueHandler issueHandler) {
        // Each call builds a new editor. Nothing is shared between runs.
        return (modelId, volumes) -> {
            BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
            // true rereads the stored local set, so each run sees the latest saved edits. It is
            // loaded into this run's own editor.
            SelectionIO.load(SelectionIO.save(backupSetService.getLocalSelectionModel(true)),
                    treePathFactory.create(), editor);
            // Exclusions go in before the system configurators, which then see them.
            exclusionsFeatureService.applyTo(editor, treePathFactory.isCaseSensitive());
            // Factories run in the provider's order. The Windows system model is loaded again for
            // each factory on every run.
            systemConfigurators.orderedStream()
                    .forEach(factory -> factory.createConfigurators(volumes, windowsSystemModelLoader.loadSystemModel(strRes))
                            .forEach(configurator -> configurator.configure(editor, issueHandler)));
            return editor;
        };
    }
}
