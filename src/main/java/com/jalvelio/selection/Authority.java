package com.jalvelio.selection;

/**
 * An authority describes a source used on building a selection.
 */
public enum Authority {
    /**
     * Only the constant names are given here, and the shown code never orders or compares them, so
     * treat them as plain identifiers.
     */
    ShadowCopyFeature, System, PrimaryFeature, SecondaryFeature, Profile, User, TertiaryFeature
}
