package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.ui.validation.ValidationException;

import java.awt.Container;

/**
 * this is an interface for the creation of an UI component that shows snapshot provider related UI controls.
 * This could be either a VSS, a JFS2 or an LVM UI control.
 */
public interface VolumeSnapshotUi {
    /**
     * Picks and builds the snapshot UI for the current platform inside the given container.
     */
    interface Factory {
        VolumeSnapshotUi createVolumeSnapshotUi(Container container);
    }

    /**
     * A no-op UI used when the platform supports no snapshot provider, so callers need no null
     * check.
     */
    static VolumeSnapshotUi EMPTY() {
        return new VolumeSnapshotUi() {

            @Override
            public void loadContentsFromUiModel() {}

            @Override
            public void saveContentsToUiModel() {}

            @Override
            public void validate() {}

            @Override
            public void onFocused() {}

            @Override
            public void enableControls() {}
        };
    }

    void loadContentsFromUiModel();

    void saveContentsToUiModel();

    void validate() throws ValidationException;

    default void onFocused() {}

    default void enableControls() {}
}
