/*
 * Read-only model of exclusions set by a profile: a list of exclusion strings, a cutoff instant
 * for files, and an enable flag for each. The private Jackson constructor takes all four values as
 * given, while the public one derives both flags from the data. The cutoff is held in a nullable
 * field and handed out again wrapped in an Optional.
 */
package com.jalvelio.dto.exclusions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Exclusions set by the profile.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ProfiledExclusionsTransferModel {

    private final boolean exclusionsEnabled;

    private final List<String> exclusions;

    private final boolean fileExclusionsBeforeDateEnabled;

    private final Instant excludeFilesBeforeDate;

    @JsonCreator
    private ProfiledExclusionsTransferModel(@JsonProperty("exclusionsEnabled") boolean exclusionsEnabled,
                                            @JsonProperty("exclusions") List<String> exclusions,
                                            @JsonProperty("fileExclusionsBeforeDateEnabled") boolean fileExclusionsBeforeDateEnabled,
                                            @JsonProperty("excludeFilesBeforeDate") Optional<Instant> excludeFilesBeforeDate) {
        this.exclusionsEnabled = exclusionsEnabled;
        this.exclusions = exclusions;
        this.fileExclusionsBeforeDateEnabled = fileExclusionsBeforeDateEnabled;
        // Unwraps the Optional, so the field is null when no cutoff is given. The flag comes from
        // JSON independently, so after deserialization it need not agree with the date.
        this.excludeFilesBeforeDate = excludeFilesBeforeDate.orElse(null);
    }

    public ProfiledExclusionsTransferModel(@Nonnull List<String> exclusions, Optional<Instant> excludeFilesBeforeDate) {
        // Derives both flags from the data: exclusionsEnabled is true only for a non-empty list,
        // and the date flag follows whether a cutoff is present. For example, an empty list with
        // Optional.of(t) gives false, [], true, t. A null list throws NullPointerException from
        // checkNotNull.
        this(!Preconditions.checkNotNull(exclusions).isEmpty(), exclusions, excludeFilesBeforeDate.isPresent(), excludeFilesBeforeDate);
    }

    public boolean isExclusionsEnabled() {
        return exclusionsEnabled;
    }

    public boolean isFileExclusionsBeforeDateEnabled() {
        return fileExclusionsBeforeDateEnabled;
    }

    public List<String> getExclusions() {
        return exclusions;
    }

    /**
     * Wraps the nullable field again, returning Optional.empty() when no cutoff was set.
     */
    public Optional<Instant> getExcludeFilesBeforeDate() {
        return Optional.ofNullable(excludeFilesBeforeDate);
    }


}
