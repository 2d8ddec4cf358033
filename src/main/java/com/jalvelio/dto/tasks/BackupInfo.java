/*
 * Holds a Jackson-mapped description of one backup: its type, date, path and payload type, each
 * marked as a required JSON property. Plain setters make it mutable, and isReadOnly derives a flag
 * from the type without putting it into JSON.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class BackupInfo {
    @JsonProperty(required = true)
    private BackupType type;
    @JsonProperty(required = true)
    private Instant date;
    @JsonProperty(required = true)
    private String path;
    @JsonProperty(required = true)
    private PayloadType payloadType;

    public BackupType getType() {
        return type;
    }

    public void setType(BackupType value) {
        this.type = value;
    }

    @JsonIgnore
    public boolean isReadOnly() {
        // True for exactly six types; any other type, including a null one, gives false.
        return type == BackupType.OFFLINE || type == BackupType.IMPORT_PENDING ||
                type == BackupType.FINALISE_PENDING || type == BackupType.UNCLASSIFIED ||
                type == BackupType.UNKNOWN || type == BackupType.STALE;
    }

    public Instant getDate() {
        return date;
    }

    public void setDate(Instant value) {
        this.date = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public PayloadType getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(PayloadType value) {
        this.payloadType = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackupInfo that = (BackupInfo) o;

        // equals and hashCode call methods on date, path and both enums, so they expect all four
        // fields to be set; the enums are compared by identity.
        if (!date.equals(that.date)) return false;
        if (!path.equals(that.path)) return false;
        if (payloadType != that.payloadType) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + date.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + payloadType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The path is wrapped in single quotes, so empty or space-padded values stay visible.
        return "BackupInfo{" +
                "type=" + type +
                ", date=" + date +
                ", path='" + path + '\'' +
                ", payloadType=" + payloadType +
                '}';
    }
}
