package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A session the storage platform opened for a backup, archive or restore, as returned by
 * {@code POST /client/sessions}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Session {

    /**
     * The session identifier, sent back with every request made in the session.
     */
    @JsonProperty(value = "SessionId", required = true)
    private String id;

    /**
     * The URL of the storage server that holds the session's data.
     */
    @JsonProperty("Location")
    private String location;

    /**
     * The id of the session of the last backup to the account, used to detect other clients
     * backing up to the same account. {@code null} if the server did not send one.
     */
    @JsonProperty("LastBackupSessionID")
    private String lastBackupSessionID;

    /**
     * Needed by Jackson, which fills the fields directly through their annotations.
     */
    public Session() {
    }

    /**
     * Takes the values as given, without checks, so any of them may be null.
     */
    public Session(String id, String location, String lastBackupSessionID) {
        this.id = id;
        this.location = location;
        this.lastBackupSessionID = lastBackupSessionID;
    }

    public String getId() {
        return id;
    }

    /**
     * Null when the response had no Location.
     */
    public String getLocation() {
        return location;
    }

    public String getLastBackupSessionID() {
        return lastBackupSessionID;
    }

    @Override
    public String toString() {
        // Leaves out lastBackupSessionID.
        return "Session{id=" + id + ", location=" + location + "}";
    }
}
