/*
 * Describes an operating system as six strings: name, description, variant, version, build and
 * arch. Jackson builds it from JSON properties with the same names, or from builds it from an
 * OsInfo. Because of NON_NULL, fields that are null are left out when it is serialized. equals and
 * hashCode both use all six fields through Objects, so instances holding the same strings, nulls
 * included, are equal and hash alike.
 */
package com.jalvelio.layout;

import com.jalvelio.common.system.OsInfo;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Os {

    private final String name;
    private final String description;
    private final String variant;
    private final String version;
    private final String build;
    private final String arch;

    /**
     * Jackson binds each JSON property by name; a missing property arrives as null, and no
     * argument is checked.
     */
    @JsonCreator
    public Os(
            @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("variant") String variant,
            @JsonProperty("version") String version,
            @JsonProperty("build") String build,
            @JsonProperty("arch") String arch) {
        this.name = name;
        this.description = description;
        this.variant = variant;
        this.version = version;
        this.build = build;
        this.arch = arch;
    }

    /**
     * Only the build is optional in OsInfo: when it is absent it becomes "" rather than null, so
     * it is still written when serialized.
     */
    public static Os from(OsInfo osInfo) {
        return new Os(osInfo.getName(),
                osInfo.getDescription(),
                osInfo.getOsVariant().getVariantName(),
                osInfo.getOsVersion().getVersion(),
                osInfo.getOsVersion().getBuild().orElse(""),
                osInfo.getArch());
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVariant() {
        return variant;
    }

    public String getVersion() {
        return version;
    }

    public String getBuild() {
        return build;
    }

    public String getArch() {
        return arch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass is never equal to a plain Os.
        if (o == null || getClass() != o.getClass()) return false;
        Os os = (Os) o;
        return Objects.equals(getName(), os.getName()) && Objects.equals(getDescription(), os.getDescription()) && Objects.equals(getVariant(), os.getVariant()) && Objects.equals(getVersion(), os.getVersion()) && Objects.equals(getBuild(), os.getBuild()) && Objects.equals(getArch(), os.getArch());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getDescription(), getVariant(), getVersion(), getBuild(), getArch());
    }

    @Override
    public String toString() {
        // Prints under the label OsDetail with each value quoted; a null field shows as 'null'.
        return "OsDetail{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", variant='" + variant + '\'' +
                ", version='" + version + '\'' +
                ", build='" + build + '\'' +
                ", arch='" + arch + '\'' +
                '}';
    }
}
