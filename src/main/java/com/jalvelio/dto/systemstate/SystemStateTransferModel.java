package com.jalvelio.dto.systemstate;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

/**
 * The system state writers of a machine or backup and the selection made on them. Mutable bean
 * that Jackson fills in through fields; absent values read back as empty, never null.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SystemStateTransferModel {
    @JsonProperty
    private List<WriterTransferModel> writers;
    @JsonProperty
    private SelectionModel selectionModel;

    /**
     * Lazily creates and stores an empty list, so the getter never returns null.
     */
    public List<WriterTransferModel> getWriters() {
        if (this.writers == null) {
            // A mutable ArrayList is stored, so callers can add writers through the returned list.
            this.writers = Lists.newArrayList();
        }
        return this.writers;
    }

    /**
     * Stores the list as given, without a copy, so later changes by the caller show here.
     */
    public void setWriters(final List<WriterTransferModel> writers) {
        this.writers = writers;
    }

    /**
     * Provides the selection data; without one set, a new empty model is returned (not stored).
     */
    public SelectionModel getSelectionModel() {
        // An unset model gives a fresh instance per call, so changes made to it are lost unless
        // passed to setSelectionModel.
        return (this.selectionModel == null) ? new SelectionModel() : this.selectionModel;
    }

    public void setSelectionModel(final SelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    /**
     * Compares through the getters, so a missing list or model equals an empty one.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        final SystemStateTransferModel that = (SystemStateTransferModel) o;
        return getWriters().equals(that.getWriters()) && getSelectionModel().equals(that.getSelectionModel());
    }

    @Override
    public int hashCode() {
        // Uses the getters like equals, so null and empty hash alike; calling getWriters stores an
        // empty list as a side effect.
        return Objects.hash(getWriters(), getSelectionModel());
    }

    @Override
    public String toString() {
        return "SystemStateTransferModel{writers=" + writers + ", selectionModel=" + selectionModel + '}';
    }
}
