/*
 * Immutable form of the user's exclusion settings: on/off flags for file, folder and before-date
 * exclusions, plus the file patterns, folder names and cutoff instant they govern. Jackson fills
 * it through the annotated constructor, which replaces missing lists with empty ones. Class-level
 * constraint annotations pair each flag with the field it enables, with the flag value "true" as
 * the trigger. Field-level annotations put constraints on the two lists. Unlike the transfer
 * model, it has no setters and takes the cutoff as a plain Instant rather than an Optional.
 */
package com.jalvelio.dto.exclusions;

import com.jalvelio.validation.constraints.NotNullAndNotEmptyIfValueSet;
import com.jalvelio.validation.constraints.ValidFileFilter;
import com.jalvelio.validation.constraints.ValidFolderName;
import com.jalvelio.validation.constraints.ValueNotEmpty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Empty lists and null values are left out of the JSON output, so a list that the constructor
 * defaulted to empty is not written.
 */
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
public class UserExclusionsModel {

    // A boxed Boolean, but it is always assigned from a primitive constructor argument and never
    // changed afterwards, so it is never null and unboxing in the getter cannot throw.
    private Boolean fileExclusionsEnabled;


    // The constructor turns a null list into an empty one, so these constraints see an empty list
    // rather than null when the property is missing.
    @ValueNotEmpty
    @ValidFileFilter
    private List<String> fileExclusions;


    private Boolean folderExclusionsEnabled;


    @ValueNotEmpty
    @ValidFolderName
    private List<String> folderExclusions;


    private Boolean fileExclusionsBeforeDateEnabled;

    // Stored as given and may be null; the getter wraps it in an Optional.
    private Instant excludeFilesBeforeDate;

    /**
     * Constructs a new object instance.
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
    public UserExclusionsModel(
            @JsonProperty("fileExclusionsEnabled") boolean fileExclusionsEnabled,
            @JsonProperty("fileExclusions") List<String> fileExclusions,
            @JsonProperty("folderExclusionsEnabled") boolean folderExclusionsEnabled,
            @JsonProperty("folderExclusions") List<String> folderExclusions,
            @JsonProperty("fileExclusionsBeforeDateEnabled")  boolean fileExclusionsBeforeDateEnabled,
            @JsonProperty("excludeFilesBeforeDate") Instant excludeFilesBeforeDate)
    {
        this.fileExclusionsEnabled = fileExclusionsEnabled;
        // A missing property becomes an immutable empty list; a supplied list is kept by
        // reference, not copied.
        this.fileExclusions = (fileExclusions != null ? fileExclusions : Collections.emptyList());

        this.folderExclusionsEnabled = folderExclusionsEnabled;
        this.folderExclusions = (folderExclusions != null ? folderExclusions : Collections.emptyList());

        this.fileExclusionsBeforeDateEnabled = fileExclusionsBeforeDateEnabled;
        this.excludeFilesBeforeDate = excludeFilesBeforeDate;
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


    // Returns Optional.empty() when no cutoff was supplied, even if
    // fileExclusionsBeforeDateEnabled is true. Only the class-level constraint ties the two
    // together.
    public Optional<Instant> getExcludeFilesBeforeDate() {
        return Optional.ofNullable(excludeFilesBeforeDate);
    }

    public boolean isFileExclusionsBeforeDateEnabled() {
        return fileExclusionsBeforeDateEnabled;
    }

}
