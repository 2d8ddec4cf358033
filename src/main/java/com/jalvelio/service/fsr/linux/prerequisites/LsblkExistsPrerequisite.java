/*
 * Prerequisite that passes when the lsblk executable can be found through Lsblk.findExecutable.
 * Its description is a localized message formatted once, with "lsblk" filled in.
 */
package com.jalvelio.service.fsr.linux.prerequisites;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.fsr.linux.LinuxFsbSupportPrerequisite;
import com.jalvelio.service.fsr.linux.Lsblk;

import org.springframework.stereotype.Component;

@Component
class LsblkExistsPrerequisite implements LinuxFsbSupportPrerequisite {

    private final String prerequisiteName;
    private final StringResource stringResource;

    LsblkExistsPrerequisite(StringResource stringResource) {
        // makeName uses the parameter, not the field, so it works even though stringResource has
        // not been assigned yet.
        this.prerequisiteName = makeName(stringResource);
        this.stringResource = stringResource;
    }

    private String makeName(StringResource stringResource) {
        return stringResource.format("fsb.linux.prerequisite.executable.0.required", "lsblk");
    }

    @Override
    public void check() throws Exception {
        Lsblk.findExecutable(stringResource);
    }

    @Override
    public String description() {
        return prerequisiteName;
    }
}
