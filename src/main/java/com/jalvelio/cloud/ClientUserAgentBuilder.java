/*
 * Builds the user agent string sent to the server from application, VM, operating system and host
 * details set through fluent setters. build gathers key/value pairs into an insertion-ordered map.
 * It then renders them as "Name-Edition/Version (k=v;k=v;...)" and pairs the result with the
 * host's CPU info. The setters can be called in any order, but the values build reads must be set
 * first.
 */
package com.jalvelio.cloud;

import com.jalvelio.host.HostInfo;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUserAgentBuilder {
    private static final Logger log = LoggerFactory.getLogger(ClientUserAgentBuilder.class);
    /**
     * Sent as the first entry, "gen=3".
     */
    private static final int USER_AGENT_VERSION = 3;

    private ApplicationInfo applicationInfo;
    private VmInfo vmInfo;
    private OperatingSystemInfo operatingSystemInfo;
    private HostInfo hostInfo;
    private String javaPackageVersion;

    public ClientUserAgentBuilder setApplicationInfo(final ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
        return this;
    }

    public ClientUserAgentBuilder setVmInfo(final VmInfo vmInfo) {
        this.vmInfo = vmInfo;
        return this;
    }

    public ClientUserAgentBuilder setOperatingSystemInfo(final OperatingSystemInfo operatingSystemInfo) {
        this.operatingSystemInfo = operatingSystemInfo;
        return this;
    }

    public ClientUserAgentBuilder setHostInfo(final HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public ClientUserAgentBuilder setJavaPackageVersion(final String javaPackageVersion) {
        this.javaPackageVersion = javaPackageVersion;
        return this;
    }

    public ClientUserAgent build() {
        // These three fail fast with a NullPointerException naming the missing value.
        Preconditions.checkNotNull(applicationInfo, "applicationInfo");
        Preconditions.checkNotNull(operatingSystemInfo, "operatingSystemInfo");
        Preconditions.checkNotNull(hostInfo, "hostInfo");

        // A linked map keeps insertion order, so the entries always appear in the order they are
        // put below.
        final Map<String, String> map = Maps.newLinkedHashMap();

        map.put("gen", Integer.toString(USER_AGENT_VERSION));
        // brandid joins the brand id with the compatibility and brand versions, e.g. id 12 with
        // versions 4 and 7 gives "12=4.7".
        map.put("brandid", applicationInfo.getBrandId() + "=" + Joiner.on(".").join(Arrays.asList(
                applicationInfo.getBrandCompatibilityVersion(),
                applicationInfo.getBrandVersion())));
        map.put("protocol", Integer.toString(applicationInfo.getProtocolVersion()));
        map.put("jrecompatibilityversion", applicationInfo.getJreCompatibilityVersion());
        // The package version entry is left out entirely when null or empty rather than sent
        // blank.
        if (!Strings.isNullOrEmpty(javaPackageVersion)) {
            map.put("jrepackageversion", javaPackageVersion);
        }
        // Each licence renders as "id=version", or just "id" when it has no version, joined by
        // commas as in "5=2,7"; the entry is omitted when there are no licences.
        if (!applicationInfo.getLicences().isEmpty()) {
            map.put("licences", Joiner.on(',').join(
                    applicationInfo.getLicences().stream().map(input -> {
                        Preconditions.checkNotNull(input, "input");
                        return input.getVersion()
                            .map(s -> Integer.toString(input.getId()) + '=' + s)
                            .orElseGet(() -> Integer.toString(input.getId()));
                    }).toList()));
        }
        map.put("vm", vmInfo.getName());
        map.put("vmversion", vmInfo.getVersion());
        map.put("os", operatingSystemInfo.getName());
        map.put("osversion", operatingSystemInfo.getVersion());
        map.put("osarch", operatingSystemInfo.getArchitecture());
        // updatearch appears only for a recognised architecture.
        translateArch(applicationInfo.getUpdateArchitecture())
                .ifPresent(arch -> map.put("updatearch", arch));
        // osinfo is optional and skipped when null.
        if (operatingSystemInfo.getInfo() != null) {
            map.put("osinfo", operatingSystemInfo.getInfo());
        }
        map.put("cpu", Integer.toString(hostInfo.getProcessorCount()));
        if (hostInfo.getTotalMemory().isPresent()) {
            //noinspection magicnumber
            map.put("mem-mb", Integer.toString((int) (hostInfo.getTotalMemory().getAsLong() / 1024 / 1024)));
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(applicationInfo.getName());
        builder.append('-');
        builder.append(applicationInfo.getEdition());
        builder.append('/');
        builder.append(applicationInfo.getVersion());
        builder.append(" (");

        // The separator starts empty so the first pair has no leading semicolon, giving
        // "App-Pro/1.0 (gen=3;brandid=...)".
        String separator = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.append(separator);
            builder.append(entry.getKey());
            builder.append('=');
            builder.append(entry.getValue());
            separator = ";";
        }
        builder.append(')');

        return new ClientUserAgent(builder.toString(), hostInfo.getCpuInfo());
    }

    /**
     * Passes through only "x86" or "x64". The match ignores case but the value keeps its original
     * casing, so "X64" stays "X64". Any other tag is logged at debug level and dropped, and an
     * absent value stays absent.
     */
    private Optional<String> translateArch(Optional<String> arch) {
        if (arch.isPresent()) {
            switch (arch.get().toLowerCase()) {
                case "x86":
                case "x64":
                    return arch;
                default:
                    log.debug("Unrecognised architecture tag in setup.properties");
                    return Optional.empty();
            }
        }

        return arch;
    }
}
