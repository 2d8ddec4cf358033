/*
 * Creates an FsrModelEditor seeded with the user model stored in the given directory.
 */
package com.jalvelio.service.fsr.common;

import com.jalvelio.shared.settings.FullSystemBackupEnabledProfileSetting;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FsrModelEditorFactory {
    private final FsrModelIO modelIO;
    private final FullSystemBackupEnabledProfileSetting fullSystemBackupEnabledProfileSetting;

    @Autowired
    public FsrModelEditorFactory(FsrModelIO modelIO,
                                 FullSystemBackupEnabledProfileSetting fullSystemBackupEnabledProfileSetting) {
        this.modelIO = modelIO;
        this.fullSystemBackupEnabledProfileSetting = fullSystemBackupEnabledProfileSetting;
    }

    /**
     * Loading goes through loadApplicationModel. A missing or unreadable FsrModel.json therefore
     * yields an editor that starts from a disabled user model instead of throwing.
     */
    public FsrModelEditor create(Path modelDirPath) {
        return new FsrModelEditor(modelIO.loadApplicationModel(modelDirPath), fullSystemBackupEnabledProfileSetting);
    }
}
