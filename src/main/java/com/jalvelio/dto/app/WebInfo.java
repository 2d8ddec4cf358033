/*
 * Top-level application information: version, edition, brand id, JRE compatibility and package
 * versions, plus nested OsInfo, JavaInfo, LocationInfo and SystemInfo values. Jackson builds it
 * through the annotated constructor and, with ALWAYS inclusion, writes every key including nulls,
 * while each nested object applies its own inclusion rule. equals and hashCode defer to the nested
 * objects' own equality, so two WebInfo values match only when every nested value matches.
 */
package com.jalvelio.dto.app;

import com.jalvelio.common.app.ClientEdition;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * ALWAYS keeps null top-level properties as explicit JSON nulls.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class WebInfo {

    private final String version;
    private final ClientEdition edition;
    private final String brandId;
    private final OsInfo os;
    private final String jreCompatibilityVersion;
    private final String jrePackageVersion;
    private final JavaInfo java;
    private final LocationInfo locationInfo;
    private final SystemInfo systemInfo;

    /**
     * Parameter order (the two JRE versions before os) differs from field order. JSON binding goes
     * by name, but direct callers must follow this parameter order.
     */
    @JsonCreator
    public WebInfo(@JsonProperty("version") String version,
                   @JsonProperty("edition") ClientEdition edition,
                   @JsonProperty("brandId") String brandId,
                   @JsonProperty("jreCompatibilityVersion") String jreCompatibilityVersion,
                   @JsonProperty("jrePackageVersion") String jrePackageVersion,
                   @JsonProperty("os") OsInfo os,
                   @JsonProperty("java") JavaInfo java,
                   @JsonProperty("locationInfo") LocationInfo locationInfo,
                   @JsonProperty("systemInfo") SystemInfo systemInfo) {
        this.version = version;
        this.edition = edition;
        this.brandId = brandId;
        this.os = os;
        this.java = java;
        this.jreCompatibilityVersion = jreCompatibilityVersion;
        this.jrePackageVersion = jrePackageVersion;
        this.locationInfo = locationInfo;
        this.systemInfo = systemInfo;
    }

    public String getVersion() {
        return version;
    }

    public ClientEdition getEdition() {
        return edition;
    }

    public String getBrandId() {
        return brandId;
    }

    public OsInfo getOs() {
        return os;
    }

    public JavaInfo getJava() {
        return java;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    public String getJreCompatibilityVersion() { return jreCompatibilityVersion; }

    public String getJrePackageVersion() {
        return jrePackageVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WebInfo)) return false;
        WebInfo webInfo = (WebInfo) o;
        // Nested objects are compared through their own equals; a null nested value equals only
        // another null.
        return Objects.equals(version, webInfo.version) &&
                edition == webInfo.edition &&
                Objects.equals(brandId, webInfo.brandId) &&
                Objects.equals(os, webInfo.os) &&
                Objects.equals(java, webInfo.java) &&
                Objects.equals(jreCompatibilityVersion, webInfo.jreCompatibilityVersion) &&
                Objects.equals(jrePackageVersion, webInfo.jrePackageVersion) &&
                Objects.equals(locationInfo, webInfo.locationInfo) &&
                Objects.equals(systemInfo, webInfo.systemInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, edition, brandId,
                os, java, jreCompatibilityVersion, jrePackageVersion,
                locationInfo, systemInfo);
    }

    @Override
    public String toString() {
        // version and brandId are quoted, while the JRE versions and nested objects print through
        // their own toString.
        return "WebInfo{" +
                "version='" + version + '\'' +
                ", edition=" + edition +
                ", brandId='" + brandId + '\'' +
                ", os=" + os +
                ", java=" + java +
                ", jreCompatibilityVersion=" + jreCompatibilityVersion +
                ", jrePackageVersion=" + jrePackageVersion +
                ", locationInfo=" + locationInfo +
                ", systemInfo=" + systemInfo +
                '}';
    }
}
