package com.jalvelio.system.aix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.Exec;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsInfoSupplier;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.OsVariantType;
import com.jalvelio.common.system.OsVersion;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds OsInfo from the AIX oslevel command once and caches it; the caching is not synchronised.
 * "oslevel" prints the base level (e.g. "7.2.0.0"), "oslevel -s" the technology level and service
 * pack (e.g. "7200-05-03-2148"), which is kept as the build.
 */
public class AixInfoSupplier implements OsInfoSupplier {
    private static final Logger LOGGER = LoggerFactory.getLogger(AixInfoSupplier.class);
    private static final String OSLEVEL = "oslevel";

    private final StringResource stringResource;
    private OsInfo osInfo;

    public AixInfoSupplier(StringResource stringResource) {
        this.stringResource = stringResource;
    }

    @Override
    public OsInfo getInfo() {
        // Not synchronised: two threads arriving first may both run oslevel, and the later result
        // wins.
        if (osInfo == null) {
            OsVersion version = getOsVersion();
            OsVariant variant = OsVariant.of(OsVariantType.AIX);
            // With an empty version this trims the trailing space, so the name is the variant's
            // full name alone.
            osInfo = new OsInfo("aix", variant, version, (variant.getFullName() + " " + version.getVersion()).trim(),
                    ManagementFactory.getOperatingSystemMXBean().getArch());
        }
        return osInfo;
    }

    private OsVersion getOsVersion() {
        try {
            // Both commands share one try, so if "oslevel -s" fails the base level is dropped too
            // and the version is empty.
            String level = output(OSLEVEL);
            String build = output(OSLEVEL, "-s");
            // Empty "-s" output gives a version with no build.
            return build.isEmpty() ? new OsVersion(level) : new OsVersion(level, build);
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.error(stringResource.getString("could.not.get.os.version"), e);
            // An empty version still lets the OS info be built, as on the other platforms.
            return new OsVersion("");
        }
    }

    /**
     * Runs a command of the system folders and returns what it printed, trimmed.
     */
    static String output(String command, String... arguments) throws IOException, InterruptedException {
        return String.join("\n", Exec.execute(Exec.findExecutable(command), arguments)).trim();
    }
}
