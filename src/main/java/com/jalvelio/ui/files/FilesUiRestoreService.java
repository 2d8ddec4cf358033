/*
 * Base files service extended with building the restore tree model from a backup's info and
 * extended info.
 */
package com.jalvelio.ui.files;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;

interface FilesUiRestoreService extends FilesUiBaseService {

    FilesUiContainer createModel(BackupInfo backupInfo,
                                 BackupInfoExtended backupInfoExtended);

}
