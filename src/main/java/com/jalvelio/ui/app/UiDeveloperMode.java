package com.jalvelio.ui.app;

import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A central registry that keeps track of various application
 * {@link BetaFeatureFlag}s in order to determine if they are enabled.
 *
 */
@Component
public class UiDeveloperMode {

    /**
     * A simple event used to report that a flag has changed.
     */
    public static class ChangeEvent {

        private final UiDeveloperMode featureFlags;

	/**
	 * Carries the registry itself so that subscribers can query the current flags.
	 */
	public ChangeEvent(UiDeveloperMode featureFlags) {
            this.featureFlags = featureFlags;
        }

	public UiDeveloperMode getFeatureFlags() {
            return featureFlags;
        }
    }

    private final EventBus eventBus;

    /**
     * Create the registry, posting change notifications on the given event bus.
     */
    @Autowired
    public UiDeveloperMode(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Determine if the feature described by the given flag is enabled.
     *
     * @param flag
     *            Enumeration constant representing a feature.
     */
    public boolean isFeatureEnabled(BetaFeatureFlag flag) {
        // Developer mode enables every feature, so this returns true whenever it is on.
        return any(flag);
    }

    /**
     * Determine if any of the given feature are enabled.
     *
     * @param flags
     *            Collection of enums representing features.
     */
    public boolean any(BetaFeatureFlag... flags) {
        if (isDeveloperMode()) {
            return true;
        }
        for (final BetaFeatureFlag flag : flags) {
            if (flag.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeveloperMode() {
        return BetaFeatureFlag.UI_DEVELOPER_MODE.isEnabled();
    }

    /**
     * A change event is posted even when the value is unchanged.
     */
    public void setDeveloperMode(boolean enabled) {
        BetaFeatureFlag.UI_DEVELOPER_MODE.setEnabled(enabled);
        eventBus.post(new ChangeEvent(this));
    }

    /**
     * Register an object to be notified when the flags change.
     * The Object will be notified of the changed {@link UiDeveloperMode} object.
     *
     * @param object The objects to be notified of change
     */
    public void register(Object object) {
        // Subscribers are registered on the shared bus and so also receive any other events posted
        // there.
        eventBus.register(object);
    }
}
