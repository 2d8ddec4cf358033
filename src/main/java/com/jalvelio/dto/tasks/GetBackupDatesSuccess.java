package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The backups found for an account. A listing can succeed partly: exitCode is 0 when the listing
 * was complete, or one of the account error codes the UI reacts to (for example an account that is
 * not set up or is disabled), with whatever backups could be listed.
 */
public class GetBackupDatesSuccess extends TaskSuccessResult {

    private List<BackupInfo> backups;

    /**
     * Required: a body without exitCode fails to read instead of defaulting to 0, which would mean
     * a complete listing.
     */
    @JsonProperty(required = true)
    private int exitCode;

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Created lazily, so the list is never null and an absent property reads as empty.
     */
    public List<BackupInfo> getBackups() {
        if (backups == null) {
            backups = new ArrayList<>();
        }
        return backups;
    }

    /**
     * null is accepted; the next getBackups call replaces it with a new empty list.
     */
    public void setBackups(List<BackupInfo> backups) {
        this.backups = backups;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;

        GetBackupDatesSuccess that = (GetBackupDatesSuccess) o;

        if (exitCode != that.exitCode) return false;
        // Goes through the getter, so a null list and an empty list compare equal.
        return getBackups().equals(that.getBackups());
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the getter as well, keeping hashCode consistent with equals when backups is null.
        result = 31 * result + getBackups().hashCode();
        result = 31 * result + exitCode;
        return result;
    }
}
