/*
 * Immutable description of an operating system: short name, full name, version and a
 * TreePathStyle. Jackson builds it through the annotated constructor and writes those four
 * properties. isWindows() is computed from the two names on each call and kept out of the JSON.
 * equals and hashCode use only the stored fields, so the derived flag never affects equality.
 */
package com.jalvelio.dto.app;

import com.jalvelio.common.treepath.TreePathStyle;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class OsInfo {

    private final String shortName;
    private final String fullName;
    private final String version;
    private final TreePathStyle treePathStyle;

    @JsonCreator
    public OsInfo(@JsonProperty("shortName") String shortName,
                  @JsonProperty("fullName") String fullName,
                  @JsonProperty("version") String version,
                  @JsonProperty("treePathStyle") TreePathStyle treePathStyle) {
        this.shortName = shortName;
        this.fullName = fullName;
        this.version = version;
        this.treePathStyle = treePathStyle;
    }

    public String getShortName() {
        return shortName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getVersion() {
        return version;
    }

    public TreePathStyle getTreePathStyle() { return treePathStyle; }

    @JsonIgnore
    public boolean isWindows() {
        // Lower-cases both names and checks the prefix, e.g. fullName "Windows Server" becomes
        // "windows server" and gives true. fullName is read first, so it must be non-null;
        // shortName is only read when fullName does not match.
        return fullName.toLowerCase().startsWith("windows") || shortName.toLowerCase().startsWith("windows");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OsInfo)) return false;
        OsInfo osInfo = (OsInfo) o;
        return Objects.equals(shortName, osInfo.shortName) &&
                Objects.equals(fullName, osInfo.fullName) &&
                Objects.equals(version, osInfo.version) &&
                treePathStyle == osInfo.treePathStyle;
    }

    @Override
    public int hashCode() {
        return Objects.hash(shortName, fullName, version, treePathStyle);
    }

    @Override
    public String toString() {
        return "OsInfo{" +
                "shortName='" + shortName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", version='" + version + '\'' +
                ", treePathStyle=" + treePathStyle +
                '}';
    }
}
