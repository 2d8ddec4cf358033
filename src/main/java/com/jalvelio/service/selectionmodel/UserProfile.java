/*
 * Mutable holder of a profile's sid, image path and temp path, with value equality and a readable
 * toString over all three fields.
 */
package com.jalvelio.service.selectionmodel;

import java.util.Objects;

/**
 * Stores information about a given windows user profile.
 */
public class UserProfile {
    private String sid;

    private String profileImagePath;

    private String profileTempPath;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }

    public void setProfileImagePath(String profileImagePath) {
        this.profileImagePath = profileImagePath;
    }

    public String getProfileTempPath() {
        return profileTempPath;
    }

    public void setProfileTempPath(String profileTempPath) {
        this.profileTempPath = profileTempPath;
    }

    @Override
    public String toString() {
        return "UserProfile{" +
                "sid='" + sid + '\'' +
                ", profileImagePath='" + profileImagePath + '\'' +
                ", profileTempPath='" + profileTempPath + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so a subclass instance never equals a UserProfile. Fields
        // compare with Objects.equals, so two null fields count as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserProfile that = (UserProfile) o;
        return Objects.equals(sid, that.sid) &&
                Objects.equals(profileImagePath, that.profileImagePath) &&
                Objects.equals(profileTempPath, that.profileTempPath);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal profiles hash alike. Calling a setter
        // while an instance is a HashSet element or map key changes its hash, and lookups may then
        // miss it.
        return Objects.hash(sid, profileImagePath, profileTempPath);
    }
}
