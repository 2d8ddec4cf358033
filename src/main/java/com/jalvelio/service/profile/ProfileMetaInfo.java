package com.jalvelio.service.profile;

/**
 * All aspects of profile file.
 */
interface ProfileMetaInfo {
    /**
     * Name of the profile properties file.
     */
    String MODEL_NAME = "a5profile.properties";
}
