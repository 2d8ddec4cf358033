/*
 * Maps every source state to the same UiImage.BROKEN, so any lookup through it yields that one
 * image whatever the inclusion or filter state. The two explicit variants are not overridden here,
 * but their interface defaults delegate to included and includedChildExcluded, so they return
 * BROKEN as well.
 */
package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

public class BrokenSourceImages implements SourceImages {
    @Override
    public UiImage included() {
        return UiImage.BROKEN;
    }

    @Override
    public UiImage includedChildExcluded() {
        return UiImage.BROKEN;
    }

    @Override
    public UiImage excluded() {
        return UiImage.BROKEN;
    }

    @Override
    public UiImage filterIncluded() {
        return UiImage.BROKEN;
    }

    @Override
    public UiImage filterIncludedChildExcluded() {
        return UiImage.BROKEN;
    }

    @Override
    public UiImage filterExcluded() {
        return UiImage.BROKEN;
    }

    @Override
    public UiImage globalExcluded() {
        return UiImage.BROKEN;
    }
}
