/*
 * Maps each source selection state to an image. The explicit variants default to their implicit
 * counterparts, so implementers override them only when the images should differ.
 */
package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

public interface SourceImages {
    UiImage included();
    default UiImage explicitlyIncluded() {return included();}
    UiImage includedChildExcluded();
    default UiImage explicitlyIncludedChildExcluded() {return includedChildExcluded();}
    UiImage excluded();
    UiImage filterIncluded();
    UiImage filterIncludedChildExcluded();
    UiImage filterExcluded();
    UiImage globalExcluded();
}
