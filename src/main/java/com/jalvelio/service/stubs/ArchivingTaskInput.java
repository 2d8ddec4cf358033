/*
 * Carries the four inputs of an archiving task: how it was invoked, the setting store, the account
 * and the task options. All fields are final and set once by the public constructor. The getters
 * are package-private, so code outside this package can build an input but not read it back.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.settings.SettingStore;

public class ArchivingTaskInput {

    private final TaskInvocationType invocationType;
    private final SettingStore settingStore;
    private final AccountInfo accountInfo;
    private final ArchivingTaskOptionsModel options;

    public ArchivingTaskInput(
            final TaskInvocationType invocationType,
            final SettingStore settingStore,
            final AccountInfo accountInfo,
            final ArchivingTaskOptionsModel options
    ) {
        this.invocationType = invocationType;
        this.settingStore = settingStore;
        this.accountInfo = accountInfo;
        this.options = options;
    }

    TaskInvocationType getInvocationType() {
        return this.invocationType;
    }

    SettingStore getSettingStore() {
        return this.settingStore;
    }

    AccountInfo getAccountInfo() {
        return this.accountInfo;
    }

    ArchivingTaskOptionsModel getOptions() {
        return this.options;
    }

}
