package com.jalvelio.selection.schema;

/**
 * Points to a filter template of the same selection model by its ref id.
 */
public abstract class FilterRef {
    private int refId;

    public int getRefId() {
        return refId;
    }

    public void setRefId(int refId) {
        this.refId = refId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class check keeps refs of different subclasses unequal, even when they share a ref
        // id.
        if (o == null || getClass() != o.getClass()) return false;
        return refId == ((FilterRef) o).refId;
    }

    @Override
    public int hashCode() {
        // The class hash is mixed in so that hashCode matches equals.
        return 31 * getClass().hashCode() + refId;
    }
}
