/*
 * Success result of a restore task: a list of per-mount results and two reboot flags. Visitors
 * dispatch on it through accept. Equality and hashing combine the superclass state with all three
 * fields.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RestoreSuccess extends TaskSuccessResult {

    private List<RestoreMountSuccess> mounts;

    private boolean rebootRequired;

    private boolean rebootInitiated;

    /**
     * Creates the list on first call and then returns the same live list, so callers add mounts by
     * changing the returned reference, since there is no setter.
     */
    public List<RestoreMountSuccess> getMounts() {
        if (mounts == null) {
            mounts = new ArrayList<RestoreMountSuccess>();
        }
        return mounts;
    }

    public boolean isRebootRequired() {
        return rebootRequired;
    }

    /**
     * Sets the value of the rebootRequired property.
     *
     * @param rebootRequired whether a reboot is required
     */
    public void setRebootRequired(boolean rebootRequired) {
        this.rebootRequired = rebootRequired;
    }

    public boolean isRebootInitiated() {
        return rebootInitiated;
    }

    /**
     * Sets the value of the rebootInitiated property.
     *
     * @param rebootInitiated whether a reboot was initiated
     */
    public void setRebootInitiated(boolean rebootInitiated) {
        this.rebootInitiated = rebootInitiated;
    }


    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Delegates to TaskSuccessResult.equals so that inherited state also takes part in the
        // comparison.
        if (!super.equals(o)) return false;
        RestoreSuccess that = (RestoreSuccess) o;
        // Compares the raw mounts field rather than calling getMounts, so an object whose list was
        // never accessed (null) differs from one holding an empty list.
        return rebootRequired == that.rebootRequired && rebootInitiated == that.rebootInitiated && Objects.equals(mounts, that.mounts);
    }

    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, including the superclass hash, so equal
        // objects always produce equal hash codes.
        return Objects.hash(super.hashCode(), mounts, rebootRequired, rebootInitiated);
    }
}
