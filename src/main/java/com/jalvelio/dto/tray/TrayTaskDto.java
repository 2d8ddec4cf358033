package com.jalvelio.dto.tray;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A task as the tray lists it: its id and type, and for a failed backup the backup id that the
 * contact support message names. Null backupId is omitted from output.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class TrayTaskDto {

    private final String id;
    private final String type;
    /**
     * Boxed so that "no backup id" (null) stays distinct from zero.
     */
    private final Long backupId;

    /**
     * Jackson reads through this constructor: a missing id or type fails the read, a missing
     * backupId becomes null.
     */
    @JsonCreator
    public TrayTaskDto(
            @JsonProperty(value = "id", required = true) String id,
            @JsonProperty(value = "type", required = true) String type,
            @JsonProperty("backupId") Long backupId
    ) {
        // A null id or type throws NullPointerException, also when built in code.
        this.id = Preconditions.checkNotNull(id);
        this.type = Preconditions.checkNotNull(type);
        // backupId may be null and is stored as given.
        this.backupId = backupId;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Long getBackupId() {
        return backupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TrayTaskDto that = (TrayTaskDto) o;
        // Objects.equals on Long compares values, so two ids of the same value match even as
        // separate boxes.
        return Objects.equals(id, that.id) &&
                Objects.equals(type, that.type) &&
                Objects.equals(backupId, that.backupId);
    }

    @Override
    public int hashCode() {
        // Same fields as equals; a null backupId hashes differently from 0.
        return Objects.hash(id, type, backupId);
    }

    @Override
    public String toString() {
        return "TrayTaskDto{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", backupId=" + backupId +
                '}';
    }
}
