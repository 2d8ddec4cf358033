/*
 * Immutable host snapshot: host name, environment variable map and an optional boot time. The boot
 * time arrives as an OptionalLong, is held as a nullable Long where null means absent, and is
 * turned back into an OptionalLong by the getter. Jackson must find "hostName" and "environment"
 * in the JSON, while "bootTime" may be missing; NON_EMPTY asks it to leave empty values out when
 * writing.
 */
package com.jalvelio.dto.app;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SystemInfo {

    private final Map<String, String> environment;
    private final String hostName;
    /**
     * Null means no boot time was known; equals, hashCode and toString use this Long directly.
     */
    private final Long bootTime;

    public SystemInfo(@JsonProperty(value = "hostName", required = true) String hostName,
                      @JsonProperty(value = "environment", required = true) Map<String, String> environment,
                      @JsonProperty(value = "bootTime") OptionalLong optionalBootTime) {
        this.hostName = hostName;
        // The map is stored by reference, not copied, so changes to it by the caller show through
        // getEnvironment().
        this.environment = environment;
        // Example: OptionalLong.of(1000) is stored as 1000L, and OptionalLong.empty() is stored as
        // null.
        this.bootTime = optionalBootTime.isPresent() ? optionalBootTime.getAsLong() : null;
    }

    public String getHostName() {
        return hostName;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public OptionalLong getBootTime() {
        // A new OptionalLong is built on every call from the stored Long.
        return (bootTime != null) ? OptionalLong.of(bootTime) : OptionalLong.empty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SystemInfo)) return false;
        SystemInfo that = (SystemInfo) o;
        return Objects.equals(environment, that.environment) &&
                Objects.equals(hostName, that.hostName) &&
                Objects.equals(bootTime, that.bootTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(environment, hostName, bootTime);
    }

    @Override
    public String toString() {
        return "SystemInfo{" +
                "environment=" + environment +
                ", hostName='" + hostName + '\'' +
                ", bootTime=" + bootTime +
                '}';
    }
}
