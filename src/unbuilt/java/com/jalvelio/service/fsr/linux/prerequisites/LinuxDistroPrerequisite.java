/*
 * Prerequisite that the host's Linux distribution and version are supported. The constructor reads
 * the system info once from the supplier and looks up an evaluator for the OS variant type; types
 * that are not in the map fall back to UNSUPPORTED. It caches the result as a boolean. check then
 * throws a localized error naming the distro and version, unless a beta flag turns the check off.
 */
package com.jalvelio.service.fsr.linux.prerequisites;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsVariantType;
import com.jalvelio.common.system.linux.LinuxFsbSystemInfo;
import com.jalvelio.service.fsr.linux.LinuxFsbSupportPrerequisite;
import com.jalvelio.shared.flags.BetaFeatureFlag;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
class LinuxDistroPrerequisite implements LinuxFsbSupportPrerequisite {

    private final StringResource stringResource;
    private final LinuxFsbSystemInfo fsbSystemInfo;
    private final boolean isSupported;

    /**
     * The message is formatted from the full distro name and version when the exception is
     * created.
     */
    private static class DistroUnsupportedException extends Exception {
        DistroUnsupportedException(StringResource stringResource, LinuxFsbSystemInfo info) {
            super(stringResource.format("fsb.unsupported.for.linux.distro.0.version.1",
                    info.getOsVariant().getFullName(),
                    info.getVersion()));
        }
    }

    LinuxDistroPrerequisite(StringResource stringResource, Supplier<LinuxFsbSystemInfo> linuxFsbSystemInfoSupplier) {
        this.stringResource = stringResource;
        this.fsbSystemInfo = linuxFsbSystemInfoSupplier.get();
        // The decision is made once, at construction. For example, UBUNTU "20.04.1" becomes
        // "20.04", which is in the list, so it is supported, while an unmapped variant type is
        // always unsupported.
        this.isSupported = getAllSupportedDistributions()
                .getOrDefault(fsbSystemInfo.getOsVariant().getVariantType(), DistroVersionEvaluator.UNSUPPORTED)
                .supportsVersion(fsbSystemInfo.getVersion());
    }

    /**
     * Builds a new map with new evaluators on every call. Only the constructor calls it here.
     */
    Map<OsVariantType, DistroVersionEvaluator> getAllSupportedDistributions() {
        final Map<OsVariantType, DistroVersionEvaluator> result = new HashMap<>();
        result.put(OsVariantType.CENTOS, new DistroVersionEvaluators.CentosVersionEvaluator());
        result.put(OsVariantType.RHEL, new DistroVersionEvaluators.RhelVersionEvaluator());
        result.put(OsVariantType.UBUNTU, new DistroVersionEvaluators.UbuntuVersionEvaluator());
        result.put(OsVariantType.SUSE, new DistroVersionEvaluators.SuseVersionEvaluator());
        result.put(OsVariantType.OPENSUSE, new DistroVersionEvaluators.OpenSuseVersionEvaluator());
        return result;
    }

    @Override
    public void check() throws Exception {
        // The flag is read on every call to check, unlike the cached support result, so its
        // current state always decides whether the check is skipped.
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
