package com.jalvelio.ui.tt;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.TreeUiRule;

import java.awt.Color;
import java.util.Optional;

/**
 * Base class for all tree-table entries that carry a tree path.
 * <p>
 * Provides {@link #getName()} which resolves either the feature-rule status message or the last
 * path element, and {@link #getForegroundColor(boolean)} which applies the standard grey/black
 * colour scheme based on the entry's {@link TreeUiRule}.
 */
public abstract class TreeTableUiBaseEntry {

    /**
     * Returns the tree path that uniquely identifies this entry in the tree.
     *
     * @return the entry path
     */
    public abstract TreePath getPath();

    /**
     * Returns the selection rule currently applied to this entry.
     *
     * @return the current selection rule
     */
    public abstract TreeUiRule getRule();

    /**
     * Returns whether this entry should be rendered with a grayed-out (disabled) foreground colour.
     *
     * @return {@code true} to render in grey
     */
    public abstract boolean isForegroundGrayedOut();

    /**
     * Returns an optional error message associated with this entry.
     *
     * @return the error message, or empty if no error is present
     */
    public abstract Optional<UiText> getErrorMessage();

    /**
     * Returns the UI label for this entry.
     * <p>
     * If a status message is present (feature rule or error), formats as
     * {@code "<displayName> (<statusMessage>)"}; otherwise returns the last path element,
     * or {@code "/"} for the root entry.
     *
     * @return the UI label
     */
    public UiText getName() {
        Optional<UiText> status = getStatusMessage();
        if (status.isPresent()) {
            // Shows the display name followed by the status, for example "docs (excluded by
            // feature)".
            return UiText.custom(status.get(), text -> getPath().getDisplayName() + " (" + text + ")");
        } else {
            // An empty name marks the root, which is labelled "/".
            return UiText.literal(getPath().getName().isEmpty() ? "/" : getPath().getName());
        }
    }

    /**
     * Returns the foreground colour for this entry, respecting selection highlight and grey-out.
     *
     * @param selected {@code true} when the entry is selected (uses white/lightgray for text)
     * @return the appropriate {@link Color}
     */
    public Color getForegroundColor(boolean selected) {
        TreeUiRule rule = getRule();
        // Feature and system rules always grey the text, regardless of isForegroundGrayedOut().
        if (rule.isExcludedByFeature() || rule.isIncludedByFeature() || rule.isExcludedBySystem()) {
            return getDisabledForegroundColor(selected);
        }
        return (isForegroundGrayedOut()) ? getDisabledForegroundColor(selected) : getEnabledForegroundColor(selected);
    }

    private Color getEnabledForegroundColor(boolean selected) {
        if (selected) {
            return Color.white;
        }
        return Color.black;
    }

    private Color getDisabledForegroundColor(boolean selected) {
        if (selected) {
            return Color.lightGray;
        }
        return Color.gray;
    }

    private Optional<UiText> getStatusMessage() {
        TreeUiRule rule = getRule();
        // Checked in this order, so the first matching rule wins and an error message shows only
        // when no rule applies.
        if (rule.isExcludedByFeature()) {
            return Optional.of(UiText.resource("ui.tt.entry.excluded.by.feature"));
        }
        if (rule.isIncludedByFeature()) {
            return Optional.of(UiText.resource("ui.tt.entry.included.by.feature"));
        }
        if (rule.isExcludedBySystem()) {
            return Optional.of(UiText.resource("ui.tt.entry.excluded.by.system"));
        }
        return getErrorMessage();
    }
}
