/*
 * Spring bean, registered only when WindowsCondition matches, that supplies Win32DiskApi
 * instances. Each call to get builds a new instance with its own ResponsivenessMonitor on the UTC
 * system clock, which logs through stringResource.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.DiskResponsivenessTimeoutSetting;
import com.jalvelio.disk.ResponsivenessMonitor;
import com.jalvelio.settings.SettingStore;

import java.time.Clock;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class Win32DiskApiProvider implements Supplier<Win32DiskApi> {

    private final StringResource stringResource;

    private final DiskResponsivenessTimeoutSetting diskResponsivenessTimeoutSetting;

    private final SettingStore settingStore;

    @Autowired
    public Win32DiskApiProvider(
            StringResource stringResource,
            DiskResponsivenessTimeoutSetting diskResponsivenessTimeoutSetting,
            SettingStore settingStore) {

        this.stringResource = stringResource;
        this.diskResponsivenessTimeoutSetting = diskResponsivenessTimeoutSetting;
        this.settingStore = settingStore;
    }

    @Override
    public Win32DiskApi get() {

        // The timeout is read from the setting store on every call, so a changed setting applies
        // to APIs created afterwards but not to those already handed out.
        return new Win32DiskApi(stringResource, new ResponsivenessMonitor(
                Clock.systemUTC(),
                diskResponsivenessTimeoutSetting.getValue(settingStore),
                ResponsivenessMonitor.EmitterFactory.log(stringResource)));
    }
}
