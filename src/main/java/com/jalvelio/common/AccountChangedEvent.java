/*
 * An immutable before-and-after snapshot of the account settings, held as five old/new field
 * pairs. The string fields are stored as given, so any of them may be null. The constructor
 * normalizes the other four fields. A null license set becomes an empty set, and a non-null one is
 * copied into an immutable set. A null Optional becomes Optional.empty(). As a result, the license
 * and insights getters never return null, and subscribers can compare old and new without null
 * guards.
 */
package com.jalvelio.common;

import com.talrotro.telemetry.ApplicationInsightsSettings;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;

/**
 * Posted on the event bus when the account connection settings change, with the values before and
 * after the change, so each subscriber can tell whether the part it cares about changed.
 */
public class AccountChangedEvent {

    private final String oldAccountId;
    private final String newAccountId;
    private final String oldEncryptionKey;
    private final String newEncryptionKey;
    private final String oldAccountServerAddress;
    private final String newAccountServerAddress;
    private final Set<Integer> oldLicenses;
    private final Set<Integer> newLicenses;
    private final Optional<ApplicationInsightsSettings> oldAppInsightsSettings;
    private final Optional<ApplicationInsightsSettings> newAppInsightsSettings;

    /**
     * Suppresses the Sonar rule on too many parameters; the ten arguments are the five old/new
     * pairs the event has to carry.
     */
    @SuppressWarnings("java:S107")
    public AccountChangedEvent(String oldAccountId, String newAccountId,
                               String oldEncryptionKey, String newEncryptionKey,
                               String oldAccountServerAddress, String newAccountServerAddress,
                               Set<Integer> oldLicenses, Set<Integer> newLicenses,
                               Optional<ApplicationInsightsSettings> oldAppInsightsSettings,
                               Optional<ApplicationInsightsSettings> newAppInsightsSettings) {
        // Ids, keys and addresses are kept exactly as passed, null included, so comparing old and
        // new here needs null-safe equality.
        this.oldAccountId = oldAccountId;
        this.newAccountId = newAccountId;
        this.oldEncryptionKey = oldEncryptionKey;
        this.newEncryptionKey = newEncryptionKey;
        this.oldAccountServerAddress = oldAccountServerAddress;
        this.newAccountServerAddress = newAccountServerAddress;
        // ImmutableSet.copyOf rejects null elements with a NullPointerException and makes the
        // stored set unmodifiable. Example: null in and {3, 7} in give an empty old set and a new
        // set {3, 7}.
        this.oldLicenses = oldLicenses == null ? ImmutableSet.of() : ImmutableSet.copyOf(oldLicenses);
        this.newLicenses = newLicenses == null ? ImmutableSet.of() : ImmutableSet.copyOf(newLicenses);
        // A null Optional becomes empty, so callers can use isPresent or map without first
        // checking the Optional itself.
        this.oldAppInsightsSettings = oldAppInsightsSettings == null ? Optional.empty() : oldAppInsightsSettings;
        this.newAppInsightsSettings = newAppInsightsSettings == null ? Optional.empty() : newAppInsightsSettings;
    }

    public String getOldAccountId() {
        return oldAccountId;
    }

    public String getNewAccountId() {
        return newAccountId;
    }

    public String getOldEncryptionKey() {
        return oldEncryptionKey;
    }

    public String getNewEncryptionKey() {
        return newEncryptionKey;
    }

    public String getOldAccountServerAddress() {
        return oldAccountServerAddress;
    }

    public String getNewAccountServerAddress() {
        return newAccountServerAddress;
    }

    /**
     * Feature ids the account was licensed for before the change.
     */
    public Set<Integer> getOldLicenses() {
        // Returns the stored immutable set, which callers can read but not modify.
        return oldLicenses;
    }

    /**
     * Feature ids the account is licensed for after the change.
     */
    public Set<Integer> getNewLicenses() {
        return newLicenses;
    }

    public Optional<ApplicationInsightsSettings> getOldAppInsightsSettings() {
        return oldAppInsightsSettings;
    }

    public Optional<ApplicationInsightsSettings> getNewAppInsightsSettings() {
        return newAppInsightsSettings;
    }
}
