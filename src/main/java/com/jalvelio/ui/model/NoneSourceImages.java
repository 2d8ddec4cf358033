/*
 * Ignores source state and returns the wrapped EntryImages' none image for every state. The
 * explicit states reach the same image through the interface defaults.
 */
package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

public class NoneSourceImages implements SourceImages {
    /**
     * none is called on each lookup rather than cached, so each result is whatever that method
     * returns at the time of the lookup.
     */
    private EntryImages images;

    public NoneSourceImages(EntryImages images) {
        this.images = images;
    }

    @Override
    public UiImage included() {
        return images.none();
    }

    @Override
    public UiImage includedChildExcluded() {
        return images.none();
    }

    @Override
    public UiImage excluded() {
        return images.none();
    }

    @Override
    public UiImage filterIncluded() {
        return images.none();
    }

    @Override
    public UiImage filterIncludedChildExcluded() {
        return images.none();
    }

    @Override
    public UiImage filterExcluded() {
        return images.none();
    }

    @Override
    public UiImage globalExcluded() {
        return images.none();
    }
}
