/*
 * Spring converter that tries the display string first and then the constant name, so both
 * "Import_Pending" and "IMPORT_PENDING" resolve.
 */
package com.jalvelio.dto.tasks;

import org.springframework.core.convert.converter.Converter;

public class BackupTypeEnumConverter implements Converter<String, BackupType> {
    @Override
    public BackupType convert(String source) {
        for (BackupType backupType : BackupType.values()) {
            if (backupType.value().equals(source)) return backupType;
        }
        return BackupType.valueOf(source);
    }
}
