package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Storage Platform archive data as received from a remote server.
 */
public class StoragePlatformArchiveInfo
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StoragePlatformArchiveInfo.class);
    @JsonProperty("Date") private String date = null;
    @JsonProperty("MountPoints") private String[] mountPoints = null;
    @JsonProperty("IsFinalizePending") private boolean isFinalizePending;

    /**
     * Default constructor, for JSON deserialization
     */
    @VisibleForTesting
    public StoragePlatformArchiveInfo()
    {
    }

    /**
     * Get backup date.
     *
     * @return the backup date, or null if the date cannot be parsed
     */
    public Instant getArchiveDate()
    {
        try {
            // A null date makes Instant.parse throw NullPointerException, which the catch below
            // does not handle. Only a malformed string returns null.
            return Instant.parse(date);
        } catch (DateTimeParseException e) {
            LOGGER.error("failed to determine archive date ({})", date, e);
            return null;
        }
    }

    /**
     * Setter for the date
     *
     * @param date an ISO-8601 instant string, such as yyyy-MM-dd'T'HH:mm:ss'Z'
     */
    public void setDate(String date)
    {
        this.date = date;
    }

    /**
     * Get mount points where data within this archive was found.
     *
     * @return Mount points
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getMountPoints()
    {
        // Returns the internal array, not a copy, so changes by the caller show up in this object.
        // It is null if JSON had no MountPoints.
        return mountPoints;
    }

    /**
     * Setter for the mountPoints
     *
     * @param mountPoints the mountPoints available in this archive
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setMountPoints(String[] mountPoints)
    {
        this.mountPoints = mountPoints;
    }

    /**
     * Whether or not the finalization of the archive is pending.
     *
     * @return true if the finalization is pending; false otherwise
     */
    public boolean isFinalizePending()
    {
        return isFinalizePending;
    }

    /**
     * Sets whether or not the finalization of the archive is pending.
     *
     * @param finalizePending true if the finalization is pending
     */
    public void setFinalizePending(boolean finalizePending)
    {
        isFinalizePending = finalizePending;
    }
}
