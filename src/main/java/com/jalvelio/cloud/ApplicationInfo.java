/*
 * Holds an immutable description of the running application: its name, edition, version, branding
 * and compatibility versions, protocol version, an optional update architecture and its licences.
 * The constructor validates everything except the protocol version and update architecture.
 * Licence pairs a numeric id with an optional version string.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nullable;

import java.util.Optional;

public class ApplicationInfo
{
    private final String name;
    private final String edition;
    private final String version;
    private final String brandId;
    private final String brandVersion;
    private final String brandCompatibilityVersion;
    private final String jreCompatibilityVersion;
    private final int protocolVersion;
    private final String updateArchitecture;
    private final ImmutableList<Licence> licences;

    /**
     * Throws NullPointerException if any string argument other than updateArchitecture is null, or
     * if licences is null. Throws IllegalArgumentException if licences is empty, so getLicences
     * always returns at least one licence.
     */
    public ApplicationInfo(
        String name,
        String edition,
        String version,
        String brandId,
        String brandVersion,
        String brandCompatibilityVersion,
        String jreCompatibilityVersion,
        int protocolVersion,
        @Nullable String updateArchitecture,
        ImmutableList<Licence> licences)
    {
        this.name = Preconditions.checkNotNull(name, "name");
        this.edition = Preconditions.checkNotNull(edition, "edition");
        this.version = Preconditions.checkNotNull(version, "version");
        this.brandId = Preconditions.checkNotNull(brandId, "brandId");
        this.brandVersion = Preconditions.checkNotNull(brandVersion, "brandVersion");
        this.brandCompatibilityVersion = Preconditions.checkNotNull(brandCompatibilityVersion, "brandCompatibilityVersion");
        this.jreCompatibilityVersion = Preconditions.checkNotNull(jreCompatibilityVersion, "jreCompatibilityVersion");
        this.protocolVersion = protocolVersion;
        // The only nullable field; it is exposed as an Optional by getUpdateArchitecture instead
        // of being checked here.
        this.updateArchitecture = updateArchitecture;
        this.licences = Preconditions.checkNotNull(licences, "licences");

        Preconditions.checkArgument(!licences.isEmpty(), "licences empty");
    }

    public String getName()
    {
        return name;
    }

    public String getEdition()
    {
        return edition;
    }

    public String getVersion()
    {
        return version;
    }

    public String getBrandId()
    {
        return brandId;
    }

    public String getBrandVersion()
    {
        return brandVersion;
    }

    public String getBrandCompatibilityVersion()
    {
        return brandCompatibilityVersion;
    }

    public String getJreCompatibilityVersion()
    {
        return jreCompatibilityVersion;
    }

    /**
     * Wraps the stored value on each call, so an absent architecture becomes Optional.empty()
     * rather than null.
     */
    public Optional<String> getUpdateArchitecture()
    {
        return Optional.ofNullable(updateArchitecture);
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public ImmutableList<Licence> getLicences()
    {
        return licences;
    }

    public static class Licence
    {
        private final int id;
        private final Optional<String> version;

        public Licence(int id)
        {
            this(id, Optional.empty());
        }

        /**
         * Optional.of throws NullPointerException for a null version; use the id-only constructor
         * to leave the version out.
         */
        public Licence(int id, String version)
        {
            this(id, Optional.of(version));
        }

        /**
         * The package-private form accepts the Optional directly, and both public constructors
         * delegate to it.
         */
        Licence(int id, Optional<String> version)
        {
            this.id = id;
            this.version = version;
        }

        public int getId()
        {
            return id;
        }

        public Optional<String> getVersion()
        {
            return version;
        }
    }
}
