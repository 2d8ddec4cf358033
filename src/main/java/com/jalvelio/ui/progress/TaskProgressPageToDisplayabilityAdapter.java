package com.jalvelio.ui.progress;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.event.HierarchyEvent;

/**
 * Attaches a progress controller, obtained from the ControllerAttacher for the attachable,
 * while the displayable component is displayable, and detaches it when the component
 * stops being displayable.
 *
 * @param <DataT> the data type being tracked
 */
public class TaskProgressPageToDisplayabilityAdapter<DataT> {

    private final Component displayable;
    private final GenericTaskProgressView attachable;
    private final GenericTaskProgressView.ControllerAttacher<DataT> progressControllerAttacher;

    private GenericTaskProgressView.Controller<DataT> progressController = null;

    /**
     * Binding of the displayable to the attachable when displayability changes.
     *
     * @param displayable the displayable whose displayability should be tracked on
     * @param attachable the attachable for which the result of progress controller attacher's attach should be called on
     * @param progressControllerAttacher the progress controller attacher that attaches to the attachable
     */
    public TaskProgressPageToDisplayabilityAdapter(Component displayable, GenericTaskProgressView attachable,
                                                   GenericTaskProgressView.ControllerAttacher<DataT> progressControllerAttacher) {
        this.displayable = displayable;
        this.attachable = attachable;
        this.progressControllerAttacher = progressControllerAttacher;
    }

    /**
     * Attaches immediately if already displayable, otherwise waits for the component to become
     * displayable.
     */
    public void bindPageToDisplayability() {
        displayable.addHierarchyListener(e -> {
            // Equality rather than a bit test: an event whose flags combine DISPLAYABILITY_CHANGED
            // with another change is ignored.
            if (e.getChangeFlags() == HierarchyEvent.DISPLAYABILITY_CHANGED) {
                if (displayable.isDisplayable()) {
                    // A second displayable event without an intervening detach replaces the
                    // controller without detaching the old one.
                    progressController = progressControllerAttacher.attach(attachable);
                } else {
                    if (progressController != null) {
                        progressController.detach();
                        progressController = null;
                    }
                }
            }
        });

        if (displayable.isDisplayable()) {
            progressController = progressControllerAttacher.attach(attachable);
        }
    }

    /**
     * Control is only permitted while a controller is attached, that is, while the component is
     * displayable.
     */
    public boolean controlIsPermissible() {
        return progressController != null;
    }

    public void executeTask(DataT data) {
        // Throws IllegalStateException when no controller is attached.
        Preconditions.checkState(controlIsPermissible());
        progressController.execute(data);
    }
}
