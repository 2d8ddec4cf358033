/*
 * Keeps a boolean that says whether the files table shows its state column, read from a beta
 * feature flag in the developer mode settings. The constructor subscribes to the event bus and
 * loads the flag once. Each later flag change event reloads it. Listeners are told only when the
 * value actually flips.
 */
package com.jalvelio.ui.files;

import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.UiChangeEventSupport;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.swing.event.ChangeListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides access to whether the state column should be displayed
 * in the {@link FilesUiTable}.
 */
@Component
class FilesUiStateColumnVisibleProperty implements StateColumnVisibleProperty {
    private final UiChangeEventSupport changeEventSupport = new UiChangeEventSupport();
    /**
     * Starts false. If the flag is off at construction, no change event fires; any event from the
     * constructor fires before a listener could be added.
     */
    private boolean state;

    @Autowired
    FilesUiStateColumnVisibleProperty(final EventBus eventBus,
                                      final UiDeveloperMode featureFlags) {
        eventBus.register(this);
        load(featureFlags);
    }

    private void load(final UiDeveloperMode featureFlags) {
        setOn(featureFlags.isFeatureEnabled(BetaFeatureFlag.UI_SHOW_RESTORE_ITEM_STATES));
    }

    @Override
    public boolean isOn() {
        return state;
    }

    /**
     * Ignores repeated values, so a reload that leaves the flag unchanged does not make listeners
     * rebuild the table columns.
     */
    private void setOn(boolean state) {
        if (this.state == state) {
            return;
        }

        this.state = state;
        changeEventSupport.fireStateChanged();
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        changeEventSupport.addChangeListener(listener);
    }

    /**
     * Called by the Guava event bus after the constructor's registration, with the new settings
     * carried by the event.
     */
    @Subscribe
    private void handleFeatureFlagChanged(UiDeveloperMode.ChangeEvent event) {
        load(event.getFeatureFlags());
    }
}
