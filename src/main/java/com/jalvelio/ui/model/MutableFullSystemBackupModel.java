/*
 * A Spring component that holds the full system backup feature flag in memory. The flag starts
 * false until setFeatureEnabled changes it.
 */
package com.jalvelio.ui.model;

import org.springframework.stereotype.Component;

@Component
public class MutableFullSystemBackupModel implements FullSystemBackupModel {
    private boolean enabled = false;

    @Override
    public boolean isFeatureIncluded() {
        return enabled;
    }

    public void setFeatureEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
