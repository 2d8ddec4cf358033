package com.jalvelio.wib;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Deserialized by Jackson; all three properties are required in the input.
 */
public class WindowsImageBackupResult {
    @JsonProperty(value = "driveLetters", required = true)
    protected List<String> driveLetters;

    @JsonProperty(value = "installed", required = true)
    protected boolean installed;

    @JsonProperty(value = "criticalDriveLetters", required = true)
    protected List<String> criticalDriveLetters;

    /**
     * Gets the value of the driveLetters property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the driveLetters property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDriveLetters().add(newItem);
     * </pre>
     */
    public List<String> getDriveLetters() {
        // Null lists are replaced lazily, so the getters never return null.
        if (driveLetters == null) {
            driveLetters = new ArrayList<String>();
        }
        return this.driveLetters;
    }

    /**
     * Gets the value of the criticalDriveLetters property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the criticalDriveLetters property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCriticalDriveLetters().add(newItem);
     * </pre>
     */
    public List<String> getCriticalDriveLetters() {
        if (criticalDriveLetters == null) {
            criticalDriveLetters = new ArrayList<String>();
        }
        return this.criticalDriveLetters;
    }

    /**
     * Gets the value of the installed property.
     */
    public boolean isInstalled() {
        return installed;
    }

    /**
     * Sets the value of the installed property.
     */
    public void setInstalled(boolean value) {
        this.installed = value;
    }
}
