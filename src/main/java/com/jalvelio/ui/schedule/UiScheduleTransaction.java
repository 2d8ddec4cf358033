package com.jalvelio.ui.schedule;

import java.util.Objects;

/**
 * Encapsulates a schedule model and holds changes until they are committed.
 */
public class UiScheduleTransaction implements UiSchedule {

    /**
     * Parent schedule model that this object reflects; changes will be committed to the parent
     */
    private final UiSchedule parent;

    /**
     * The last committed value
     */
    private UiScheduleModel lastCommit;

    /**
     * User backup info. Shadows the parent's field but contains
     * any changes while the user interacts with this object's UI.
     *
     */
    private UiScheduleModel current;

    /**
     * Creates this object.
     * @param parent  the parent receiving changes when committed
     * @param lazy if {@code true} don't fill the userModel until requested
     */
    UiScheduleTransaction(UiSchedule parent, boolean lazy) {
        super();

        // A lazy transaction reads the parent on first getModel; lastCommit stays null then, so
        // the first commit after a read always pushes to the parent.
        this.current = lazy? null : parent.getModel();
        this.lastCommit = this.current;
        this.parent = parent;
    }

    @Override
    public UiScheduleModel getModel() {
        if (this.current == null) {
            this.current = this.parent.getModel();
        }

        return this.current;
    }

    @Override
    public void setModel(UiScheduleModel model) {
        this.current = model;
    }

    /**
     * Commits changes to the parent object if they differ from the last commit.
     */
    public void commit() {
        // Uses UiScheduleModel.equals, so an equal but distinct model is not sent to the parent.
        if (Objects.equals(this.lastCommit, this.current)) {
            // no changes
            return;
        }

        this.parent.setModel(this.current);
        // Stores the reference, not a copy; later changes to that same object are not seen as
        // changes.
        this.lastCommit = this.current;
    }
}
