/*
 * Turns a tree rule result into the image to show for an entry. Subclasses supply the image for
 * the no-state case, the image for the child-included case and a SourceImages for each source.
 * getImage dispatches first on the result's state and then, for SOURCE results only, on its source
 * state.
 */
package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

public abstract class EntryImages {
    public abstract UiImage none();
    public abstract UiImage childIncluded();
    public abstract SourceImages source(TreeUiRule.Source source);

    /**
     * Resolves the image in two levels. For example, a SOURCE result whose source state is
     * FILTER_EXCLUDED calls source with the result's source, then calls filterExcluded on what
     * that returns.
     */
    public UiImage getImage(TreeUiRule.Result result) {
        switch (result.getState()) {
            case NONE:
                return none();

            case CHILD_INCLUDED:
                return childIncluded();

            // Only this branch consults source, so source is never called for NONE or
            // CHILD_INCLUDED results.
            case SOURCE: {
                SourceImages images = source(result.getSource());

                switch (result.getSourceState()) {
                    // Explicit states go to the explicit methods, which fall back to the implicit
                    // images unless a SourceImages overrides them.
                    case INCLUDED_EXPLICIT:
                        return images.explicitlyIncluded();

                    case INCLUDED_IMPLICIT:
                        return images.included();

                    case INCLUDED_EXPLICIT_CHILD_EXCLUDED:
                        return images.explicitlyIncludedChildExcluded();

                    case INCLUDED_IMPLICIT_CHILD_EXCLUDED:
                        return images.includedChildExcluded();

                    case EXCLUDED:
                        return images.excluded();

                    case FILTER_INCLUDED:
                        return images.filterIncluded();

                    case FILTER_INCLUDED_CHILD_EXCLUDED:
                        return images.filterIncludedChildExcluded();

                    case FILTER_EXCLUDED:
                        return images.filterExcluded();

                    case GLOBAL_EXCLUDED:
                        return images.globalExcluded();

                    // Any source state without a case here fails at runtime with an
                    // IllegalStateException instead of getting a default image.
                    default:
                        throw new IllegalStateException("unknown result source state: " + result.getSourceState());
                }
            }

            default:
                throw new IllegalStateException("unknown result state: " + result.getState());
        }
    }
}
