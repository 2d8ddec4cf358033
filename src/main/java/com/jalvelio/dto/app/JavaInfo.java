/*
 * Immutable description of a Java runtime: runtime name, VM name, vendor and version, all plain
 * strings. Jackson builds it through the annotated constructor and, because of ALWAYS inclusion,
 * writes all four keys even when a value is null. equals and hashCode compare the four fields
 * null-safely.
 */
package com.jalvelio.dto.app;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * ALWAYS overrides any wider inclusion setting, so null fields appear in JSON as null rather than
 * being dropped.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class JavaInfo {

    private final String runtimeName;
    private final String vmName;
    private final String vendor;
    private final String version;

    /**
     * Strings are stored unchecked; any of them may be null.
     */
    @JsonCreator
    public JavaInfo(@JsonProperty("runtimeName") String runtimeName,
                    @JsonProperty("vmName") String vmName,
                    @JsonProperty("vendor") String vendor,
                    @JsonProperty("version") String version) {
        this.runtimeName = runtimeName;
        this.vmName = vmName;
        this.vendor = vendor;
        this.version = version;
    }

    public String getRuntimeName() {
        return runtimeName;
    }

    public String getVmName() {
        return vmName;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JavaInfo)) return false;
        JavaInfo javaInfo = (JavaInfo) o;
        // Objects.equals treats two nulls as equal, so two infos with the same missing fields
        // compare equal.
        return Objects.equals(runtimeName, javaInfo.runtimeName) &&
                Objects.equals(vmName, javaInfo.vmName) &&
                Objects.equals(vendor, javaInfo.vendor) &&
                Objects.equals(version, javaInfo.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(runtimeName, vmName, vendor, version);
    }

    @Override
    public String toString() {
        return "JavaInfo{" +
                "runtimeName='" + runtimeName + '\'' +
                ", vmName='" + vmName + '\'' +
                ", vendor='" + vendor + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
