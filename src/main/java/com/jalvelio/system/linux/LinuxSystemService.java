/*
 * Reports Linux system details: OsInfo from the injected supplier, the host name from SystemUtil
 * and the user name from the USER environment variable. Environment variable names are treated as
 * case-sensitive.
 */
package com.jalvelio.system.linux;

import com.jalvelio.common.system.AbstractSystemService;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsInfoSupplier;
import com.talrotro.linux.system.SystemUtil;

import java.util.Optional;

public class LinuxSystemService extends AbstractSystemService {

    private final OsInfoSupplier osInfoSupplier;

    public LinuxSystemService(OsInfoSupplier osInfoSupplier) {
        this.osInfoSupplier = osInfoSupplier;
    }

    @Override
    public OsInfo getInfo() {
        return osInfoSupplier.getInfo();
    }

    @Override
    public boolean isOperatingSystemEnvironmentVariableNamesCaseSensitive() {
        // Linux environment names differ by case, so PATH and path are separate variables.
        return true;
    }

    @Override
    public String getHostName() {
        return SystemUtil.getHostName();
    }

    @Override
    public Optional<String> getUserName() {
        // Reads the "USER" environment variable; it is empty unless
        // the variable was set.
        return Optional.ofNullable(System.getenv("USER"));
    }
}
