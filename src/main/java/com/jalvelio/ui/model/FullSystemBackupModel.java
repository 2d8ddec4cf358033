/*
 * Exposes whether the full system backup feature is included.
 */
package com.jalvelio.ui.model;

public interface FullSystemBackupModel {
    boolean isFeatureIncluded();
}
