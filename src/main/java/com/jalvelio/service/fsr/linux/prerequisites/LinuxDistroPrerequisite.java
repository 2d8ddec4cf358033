/*
 * Decides once, when the Spring component is built, whether the running Linux distribution and
 * version can be used. It fetches the system info from the supplier and passes its version to the
 * evaluator registered for its OS variant. The outcome is cached in isSupported, so check() only
 * reads it: it returns quietly while the distro-check beta flag is on, and otherwise throws when
 * the cached result is false.
 */
package com.jalvelio.service.fsr.linux.prerequisites;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.linux.LinuxFsbSystemInfo;
import com.jalvelio.service.fsr.linux.LinuxFsbSupportPrerequisite;
import com.jalvelio.shared.flags.BetaFeatureFlag;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
class LinuxDistroPrerequisite implements LinuxFsbSupportPrerequisite {

    @SuppressWarnings("squid:S110")
    private static class DistroUnsupportedException extends Exception {
        DistroUnsupportedException(StringResource stringResource, LinuxFsbSystemInfo systemInfo) {
            // The message is a localized format filled with the variant's full name and the raw
            // version, so the thrown exception carries both.
            super(stringResource.format("fsb.unsupported.for.linux.distro.0.version.1",
                                        systemInfo.getOsVariant().getFullName(), systemInfo.getVersion()));
        }
    }

    private final StringResource stringResource;
    private final LinuxFsbSystemInfo fsbSystemInfo;

    /**
     * Fixed at construction, so a change to the system info after startup is not seen by check().
     */
    private final boolean isSupported;

    LinuxDistroPrerequisite(StringResource stringResource, Supplier<LinuxFsbSystemInfo> linuxFsbSystemInfoSupplier) {
        this.stringResource = stringResource;
        this.fsbSystemInfo = linuxFsbSystemInfoSupplier.get();
        // Variants with no entry in the map fall back to DistroVersionEvaluator.UNSUPPORTED, so
        // the lookup never yields null.
        this.isSupported = getAllSupportedDistributions().getOrDefault(fsbSystemInfo.getOsVariant(), DistroVersionEvaluator.UNSUPPORTED).supportsVersion(fsbSystemInfo.getVersion());
    }

    /**
     * Builds a new five-entry map on each call; here only the constructor calls it.
     */
    Map<OsVariant, DistroVersionEvaluator> getAllSupportedDistributions () {
        final Map<OsVariant, DistroVersionEvaluator> distroMap = new HashMap<>();
        distroMap.put(OsVariant.CENTOS, new DistroVersionEvaluators.CentosVersionEvaluator());
        distroMap.put(OsVariant.RHEL, new DistroVersionEvaluators.RhelVersionEvaluator());
        distroMap.put(OsVariant.UBUNTU, new DistroVersionEvaluators.UbuntuVersionEvaluator());
        distroMap.put(OsVariant.SUSE, new DistroVersionEvaluators.SuseVersionEvaluator());
        distroMap.put(OsVariant.OPENSUSE, new DistroVersionEvaluators.OpenSuseVersionEvaluator());

        return distroMap;
    }

    @Override
    public void check() throws Exception {
        // the distro check is skipped entirely while this beta flag is enabled
        if (BetaFeatureFlag.LINUX_FSB_DISTRO_CHECK_IGNORED.isEnabled()) {
            return;
        }

        if (!isSupported) {
            throw new DistroUnsupportedException(stringResource, fsbSystemInfo);
        }
    }

    @Override
    public String description() {
        return stringResource.getString("fsb.linux.prerequisite.distro.not.supported");
    }
}
