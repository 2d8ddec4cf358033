/*
 * Holds one backup entry as read from platform JSON, where Jackson binds each PascalCase key to
 * the annotated field below. Absent keys leave the strings and the mount point array null and the
 * flags false. Setters let tests and callers build entries directly. The date stays a raw string
 * and becomes an Instant only when getBackupDate is called, so a malformed value shows up as a
 * logged error and a null result rather than a failure while reading the JSON.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoragePlatformBackupInfo {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(StoragePlatformBackupInfo.class);

    @JsonProperty("BackupSet")
    private String backupSet = null;
    /**
     * Kept as text; read it through getBackupDate, which expects the ISO-8601 instant form that
     * Instant.parse accepts, in UTC with a trailing Z.
     */
    @JsonProperty("Date")
    private String date = null;
    @JsonProperty("Extension")
    private String extension = null;
    @JsonProperty("MountPoints")
    private String[] mountPoints = null;
    @JsonProperty("IsDefaultBackupSet")
    private boolean isDefaultBackupSet;
    @JsonProperty("IsOnline")
    private boolean isOnline;
    @JsonProperty("IsRollup")
    private boolean isRollUp;
    @JsonProperty("IsHsm")
    private boolean isHsm;
    @JsonProperty("IsTransferPending")
    private boolean isTransferPending;
    @JsonProperty("IsFinalizePending")
    private boolean isFinalizePending;
    @JsonProperty("FileName")
    private String fileName = null;

    @VisibleForTesting
    public StoragePlatformBackupInfo() {}

    public String getBackupSet() {
        return backupSet;
    }

    public void setBackupSet(String backupSet) {
        this.backupSet = backupSet;
    }

    /**
     * Parses the stored date with Instant.parse. On a DateTimeParseException it logs a message
     * built from the resource key and the raw value, then returns null, so callers must handle
     * null; other exceptions are not caught here.
     */
    public Instant getBackupDate(StringResource strRes) {
        try {
            return Instant.parse(date);
        } catch (DateTimeParseException e ) {
            LOGGER.error(strRes.format("failed.to.parse.storageplatform.backup.date",date), e);
        }
        return null;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it are seen by this
     * object; the annotation silences the matching static analysis report.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getMountPoints() {
        return mountPoints;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setMountPoints(String[] mountPoints) {
        this.mountPoints = mountPoints;
    }

    public boolean isDefaultBackupSet() {
        return isDefaultBackupSet;
    }

    public void setDefaultBackupSet(boolean defaultBackupSet) {
        isDefaultBackupSet = defaultBackupSet;
    }

    public boolean isRollUp() {
        return isRollUp;
    }

    public void setRollUp(boolean rollUp) {
        isRollUp = rollUp;
    }

    public boolean isHsm() {
        return isHsm;
    }

    public void setHsm(boolean hsm) {
        isHsm = hsm;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public boolean isTransferPending() {
        return isTransferPending;
    }

    public void setTransferPending(boolean transferPending) {
        isTransferPending = transferPending;
    }

    public boolean isFinalizePending() {
        return isFinalizePending;
    }

    public void setFinalizePending(boolean finalizePending) {
        isFinalizePending = finalizePending;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
