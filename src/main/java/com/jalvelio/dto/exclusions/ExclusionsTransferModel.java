/*
 * Pairs the user-set exclusions with optional exclusions defined by a profile. Outside code can
 * create instances only through the nested Builder, which requires the user part up front and
 * accepts the profile part afterwards. The model itself has no setters.
 */
package com.jalvelio.dto.exclusions;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

public class ExclusionsTransferModel {

    private final UserExclusionsTransferModel userExclusions;

    /**
     * Left out of the JSON output when no profile exclusions were set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final ProfiledExclusionsTransferModel profiledExclusions;

    private ExclusionsTransferModel(@Nonnull @JsonProperty(value = "userExclusions", required = true) UserExclusionsTransferModel userExclusions,
                                   @JsonProperty("profiledExclusions") ProfiledExclusionsTransferModel profiledExclusions) {
        this.userExclusions = userExclusions;
        this.profiledExclusions = profiledExclusions;
    }

    public static class Builder {

        private final UserExclusionsTransferModel userExclusions;
        private ProfiledExclusionsTransferModel profiledExclusions;

        public Builder(@Nonnull UserExclusionsTransferModel userExclusions) {
            // Fails fast with a NullPointerException whose message names userExclusions, so every
            // model this builder produces has a non-null user part.
            this.userExclusions = Preconditions.checkNotNull(userExclusions, "userExclusions");
        }

        public Builder setProfiledExclusions(ProfiledExclusionsTransferModel profiledExclusions) {
            this.profiledExclusions = profiledExclusions;
            return this;
        }

        /**
         * Each call returns a new model from the builder's current values. The builder can be
         * reused, and a later setProfiledExclusions call affects only models built after it.
         */
        public ExclusionsTransferModel build() {
            return new ExclusionsTransferModel(userExclusions, profiledExclusions);
        }
    }

    public UserExclusionsTransferModel getUserExclusions() {
        return userExclusions;
    }

    public ProfiledExclusionsTransferModel getProfiledExclusions() {
        return profiledExclusions;
    }

}
