/*
 * Domain model of the FSR enabled state, made of a user choice and an optional value imposed by
 * the profile.
 */
package com.jalvelio.service.fsr.common;

import java.util.Optional;

public class FsrModel {
    private final UserModel userModel;
    private final Optional<ProfileModel> profileModel;

    public FsrModel(UserModel userModel, Optional<ProfileModel> profileModel) {
        this.userModel = userModel;
        this.profileModel = profileModel;
    }

    public boolean isProfiled() {
        return profileModel.isPresent();
    }

    /**
     * A profile value overrides the user choice, so profile false with user true gives false.
     * Without a profile, the user value is returned.
     */
    public boolean isEnabled() {
        return profileModel.map(ProfileModel::isEnabled).orElseGet(userModel::isEnabled);
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public Optional<ProfileModel> getProfileModel() {
        return profileModel;
    }

    public static class UserModel {
        private final boolean enabled;

        /**
         * Package-private default used when no stored model exists or it fails to load; it starts
         * disabled.
         */
        UserModel() {
            this(false);
        }

        public UserModel(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class ProfileModel {
        private final boolean enabled;

        public ProfileModel(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
