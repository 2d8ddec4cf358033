/*
 * Immutable value built by Jackson from JSON that describes a volume by id, a monitored flag and
 * an optional instant. Unknown JSON properties are skipped, and only the annotated constructor is
 * used to create instances. equals and hashCode cover all three fields, so two volumes with the
 * same values act as the same set member or map key.
 */
package com.talrotro.archiving;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RehydrationServiceVolume
{
    private final String id;
    private final boolean monitored;
    private final Optional<Instant> lastAccessUpdateEnabledTime;

    /**
     * Package-private creator for Jackson; required = true makes deserialization fail when id is
     * absent from the JSON.
     */
    @JsonCreator
    RehydrationServiceVolume(
        @JsonProperty(value = "id", required = true) String id,
        @JsonProperty("monitored") boolean monitored,
        @JsonProperty("lastAccessUpdateEnabledTime") Optional<Instant> lastAccessUpdateEnabledTime)
    {
        this.id = id;
        this.monitored = monitored;
        this.lastAccessUpdateEnabledTime = lastAccessUpdateEnabledTime;
    }

    public String getId()
    {
        return this.id;
    }

    public boolean isMonitored()
    {
        return this.monitored;
    }

    public Optional<Instant> getLastAccessUpdateEnabledTime()
    {
        return this.lastAccessUpdateEnabledTime;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Exact class match rather than instanceof, so a subclass instance never equals a base
        // instance.
        if (o == null || getClass() != o.getClass())
            return false;
        RehydrationServiceVolume that = (RehydrationServiceVolume) o;
        if (this.monitored != that.monitored)
            return false;
        // id and the Optional are dereferenced here and in hashCode, so both must be non-null.
        if (!this.id.equals(that.id))
            return false;
        return this.lastAccessUpdateEnabledTime.equals(that.lastAccessUpdateEnabledTime);
    }

    @Override
    public int hashCode()
    {
        int result = this.id.hashCode();
        // The flag contributes 1 or 0 and is folded in with multiplier 31, matching the fields
        // compared in equals.
        result = 31 * result + (this.monitored ? 1 : 0);
        result = 31 * result + this.lastAccessUpdateEnabledTime.hashCode();
        return result;
    }
}
