package com.jalvelio.ui.options.models;

/**
 * Data transfer object used for union type of all possible volume snapshot
 * providers configuration UI states
 */
class VolsnapUiConfiguration {
    final boolean enabled;
    final String provider;

    /**
     * @return true if volume snapshot is not configured
     */
    boolean isEmpty() {
        // An empty provider name marks the configuration as unset, whatever the enabled flag says.
        return provider.isEmpty();
    }

    /**
     * Unset state: disabled, with an empty provider name.
     */
    private VolsnapUiConfiguration() {
        this(false, "");
    }

    private VolsnapUiConfiguration(boolean enabled, String provider) {
        this.enabled = enabled;
        this.provider = provider;
    }

    /**
     * Copies the UI enabled flag and provider name. A null provider name would make isEmpty throw.
     */
    public static VolsnapUiConfiguration from(UiModel lvmSnapshotUiModel) {
        return new VolsnapUiConfiguration(
                lvmSnapshotUiModel.isEnabledByUi(),
                lvmSnapshotUiModel.getProviderName()
        );
    }

    public static VolsnapUiConfiguration empty() {
        return new VolsnapUiConfiguration();
    }

    interface UiModel {
        boolean isEnabledByUi();
        String getProviderName();
    }
}
