/*
 * Mutable counterpart of the user exclusion settings that records whether any setter actually
 * changed a value. Jackson builds it through the annotated constructor, which defaults missing
 * lists to empty and unwraps the optional cutoff into a nullable field. The same class-level and
 * field-level constraint annotations as the immutable model apply. Every setter goes through
 * modify, which compares the old and new values and raises the modified flag only on a real
 * change, so a caller can apply edits and then ask isModified whether anything differs.
 */
package com.jalvelio.dto.exclusions;

import com.jalvelio.validation.constraints.NotNullAndNotEmptyIfValueSet;
import com.jalvelio.validation.constraints.ValidFileFilter;
import com.jalvelio.validation.constraints.ValidFolderName;
import com.jalvelio.validation.constraints.ValueNotEmpty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.lang.CheckReturnValue;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@NotNullAndNotEmptyIfValueSet.List({
        @NotNullAndNotEmptyIfValueSet(
                fieldName = "fileExclusionsEnabled",
                fieldValue = "true",
                dependFieldName = "fileExclusions"
        ),
        @NotNullAndNotEmptyIfValueSet(
                fieldName = "folderExclusionsEnabled",
                fieldValue = "true",
                dependFieldName = "folderExclusions"
        ),
        @NotNullAndNotEmptyIfValueSet(
                fieldName = "fileExclusionsBeforeDateEnabled",
                fieldValue = "true",
                dependFieldName = "excludeFilesBeforeDate"
        )
})
public class UserExclusionsTransferModel {

    private Boolean fileExclusionsEnabled;


    @ValueNotEmpty
    @ValidFileFilter
    private List<String> fileExclusions;


    private Boolean folderExclusionsEnabled;


    @ValueNotEmpty
    @ValidFolderName
    private List<String> folderExclusions;


    private Boolean fileExclusionsBeforeDateEnabled;

    private Instant excludeFilesBeforeDate;

    /* Not serialized; set when a setter changes a value */
    @JsonIgnore
    private boolean modified = false;

    /**
     * Constructs a new mutable object instance.
     *
     * @param fileExclusionsEnabled     Is file exclusion ON/OFF
     * @param fileExclusions            File exclusions
     * @param folderExclusionsEnabled   Is folder exclusion ON/OFF
     * @param folderExclusions          Folder exclusions
     * @param fileExclusionsBeforeDateEnabled   Is file exclusions before date ON/OFF;
     *                                  if true, excludeFilesBeforeDate MUST be present
     * @param excludeFilesBeforeDate    Date before which files must be excluded
     */
    @JsonCreator
    public UserExclusionsTransferModel(
            @JsonProperty("fileExclusionsEnabled") boolean fileExclusionsEnabled,
            @JsonProperty("fileExclusions") List<String> fileExclusions,
            @JsonProperty("folderExclusionsEnabled") boolean folderExclusionsEnabled,
            @JsonProperty("folderExclusions") List<String> folderExclusions,
            @JsonProperty("fileExclusionsBeforeDateEnabled")  boolean fileExclusionsBeforeDateEnabled,
            @JsonProperty("excludeFilesBeforeDate") Optional<Instant> excludeFilesBeforeDate)
    {
        this.fileExclusionsEnabled = fileExclusionsEnabled;
        this.fileExclusions = (fileExclusions != null ? fileExclusions : Collections.emptyList());

        this.folderExclusionsEnabled = folderExclusionsEnabled;
        this.folderExclusions = (folderExclusions != null ? folderExclusions : Collections.emptyList());

        this.fileExclusionsBeforeDateEnabled = fileExclusionsBeforeDateEnabled;
        // Unwraps to null when no cutoff is given. A fresh instance starts unmodified because the
        // constructor assigns fields directly instead of going through modify.
        this.excludeFilesBeforeDate = excludeFilesBeforeDate.orElse(null);
    }

    // Once true, it stays true, because no code resets it. It therefore reports whether any setter
    // has changed a value since construction.
    public boolean isModified() {
        return modified;
    }

    public boolean isFileExclusionsEnabled() {
        return fileExclusionsEnabled;
    }

    public List<String> getFileExclusions() {
        return fileExclusions;
    }

    public boolean isFolderExclusionsEnabled() {
        return folderExclusionsEnabled;
    }

    public List<String> getFolderExclusions() {
        return folderExclusions;
    }


    public Optional<Instant> getExcludeFilesBeforeDate() {
        return Optional.ofNullable(excludeFilesBeforeDate);
    }

    public boolean isFileExclusionsBeforeDateEnabled() {
        return fileExclusionsBeforeDateEnabled;
    }

    // The primitive argument is boxed for modify. Passing the current value, such as true when the
    // flag is already true, leaves both the field and the modified flag unchanged.
    public void setFileExclusionsEnabled(boolean fileExclusionsEnabled) {
        this.fileExclusionsEnabled = modify(this.fileExclusionsEnabled, fileExclusionsEnabled);
    }

    // Lists compare by content, so an equal list with a different identity keeps the old instance
    // and does not set modified. Unlike the constructor, this setter does not replace null with an
    // empty list, so passing null over a non-null list stores null.
    public void setFileExclusions(List<String> fileExclusions) {
        this.fileExclusions = modify(this.fileExclusions, fileExclusions);
    }

    public void setFolderExclusionsEnabled(boolean folderExclusionsEnabled) {
        this.folderExclusionsEnabled = modify(this.folderExclusionsEnabled, folderExclusionsEnabled);
    }

    public void setFolderExclusions(List<String> folderExclusions) {
        this.folderExclusions = modify(this.folderExclusions, folderExclusions);
    }

    public void setFileExclusionsBeforeDateEnabled(boolean fileExclusionsBeforeDateEnabled) {
        this.fileExclusionsBeforeDateEnabled = modify(this.fileExclusionsBeforeDateEnabled, fileExclusionsBeforeDateEnabled);
    }

    // Passing null clears the cutoff, and that counts as a change only if a cutoff was set.
    public void setExcludeFilesBeforeDate(Instant excludeFilesBeforeDate) {
        this.excludeFilesBeforeDate = modify(this.excludeFilesBeforeDate, excludeFilesBeforeDate);
    }

    // Returns the value that the caller must assign back to its own field. modify itself updates
    // only the flag, which is why its return value must not be ignored.
    @CheckReturnValue
    private <T> T modify(T oldValue, T value) {
        // Objects.equals handles null on either side, so null to null is no change, while null to
        // a value is a change.
        if (!Objects.equals(oldValue, value)){
            this.modified = true;
            return value;
        }

        // Returning the old reference rather than an equal new one keeps the existing instance in
        // place.
        return oldValue;
    }

}
