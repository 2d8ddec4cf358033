/*
 * Carries the outcome of listing backups: a replaceable list of backup entries, plus an optional
 * error code whose key names the message to show. A result can hold both an error and entries,
 * since local backups may still be listed when the storage platform fails.
 */
package com.jalvelio.service.backup;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

public class BackupsInfoResult
{
    /**
     * Each constant holds a string-resource key and not the message text itself.
     */
    public enum Error
    {
        ERROR_LIST_BACKUPS_ACCOUNT_DISABLED     ("account.backups.disabled.please.contact.your.backups.administrator.to.enable.your.account"),
        ERROR_LIST_BACKUPS_ACCOUNT_NOT_FOUND    ("please.create.a.backup.account"),
        ERROR_LIST_BACKUPS_ACCOUNT_ERROR        ("ui.could.not.connect.to.the.storage.platform"),
        ;

        private String key;

        Error(final String key)
        {
            this.key = key;
        }

        public String getKey()
        {
            return this.key;
        }
    }

    private final List<ExtendedBackupInfo> backupInfoList = Lists.newArrayList();
    private Error error;

    void setBackupInfoList(final List<ExtendedBackupInfo> backupInfoList)
    {
        // Replaces the contents instead of the reference, so the final list field is reused and
        // earlier entries never survive a second call.
        this.backupInfoList.clear();
        this.backupInfoList.addAll(backupInfoList);
    }

    public void setError(final Error error)
    {
        this.error = error;
    }

    public List<ExtendedBackupInfo> getBackupInfoList()
    {
        // Returns the internal list itself, so callers see later changes and can modify the stored
        // entries.
        return backupInfoList;
    }

    public Optional<Error> getError()
    {
        // An unset error gives an empty Optional rather than null.
        return error == null ? Optional.empty() : Optional.of(error);
    }
}
