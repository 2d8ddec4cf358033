/*
 * An immutable value that Jackson reads through the annotated constructor and writes with every
 * property, nulls included. Only the version is required; a missing protocolVersion becomes the
 * int default 0.
 */
package com.jalvelio.dto.app;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The client version and storage platform protocol version that wrote a configuration, kept with
 * it and with its backups.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class VersionInfo {

    private final String version;
    private final int protocolVersion;

    @JsonCreator
    public VersionInfo(@JsonProperty(value = "version", required = true) String version,
                       @JsonProperty("protocolVersion") int protocolVersion) {
        // There is no null check here, so an explicit JSON null leaves version null; equals,
        // hashCode and toString all tolerate that.
        this.version = version;
        this.protocolVersion = protocolVersion;
    }

    /**
     * @return the long client version, for example "7.2.1.1"
     */
    public String getVersion() {
        return version;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This uses instanceof rather than a class comparison, so a subclass instance with the
        // same values compares equal.
        if (!(o instanceof VersionInfo)) return false;
        VersionInfo that = (VersionInfo) o;
        return protocolVersion == that.protocolVersion &&
                Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, protocolVersion);
    }

    @Override
    public String toString() {
        return "VersionInfo{" +
                "version='" + version + '\'' +
                ", protocolVersion=" + protocolVersion +
                '}';
    }
}
