package com.jalvelio.ui.vss;

/**
 * A controller that lets the offline retention mode be changed through its own command handling.
 */
public interface VssUiOfflineModeController {
    /**
     * The returned Settable runs its writes through this controller's command handling.
     */
    VssUiOfflineModeProperty.Settable toSettableOfflineModeProperty(VssUiOfflineModeProperty.ToSettable property);
}
