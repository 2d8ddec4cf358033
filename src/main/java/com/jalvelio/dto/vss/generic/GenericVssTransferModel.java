/*
 * Carries a list of VSS writer models plus a selection model, bound by Jackson directly to the
 * fields. Both getters hide nulls, and equals and hashCode go through them, so an unset field
 * compares as its empty replacement.
 */
package com.jalvelio.dto.vss.generic;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

public class GenericVssTransferModel {
	@JsonProperty
	private List<GenericVssWriterModel> writers;
	@JsonProperty(required = true)
	private SelectionModel selectionModel;

	/**
	 * Creates and stores an empty list on the first call, so items added to the returned list
	 * persist. Because equals and hashCode call this getter, they can initialise the field as a
	 * side effect.
	 */
	public List<GenericVssWriterModel> getWriters() {
		if (this.writers == null) {
			this.writers = Lists.newArrayList();
		}
		return this.writers;
	}

	public void setSelectionModel(final SelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}

	/**
	 * Provides the selection data. If no selection model was set, a new empty
	 * instance is returned (to not have <b>null</b> values); it is not stored.
	 */
	public SelectionModel getSelectionModel() {
		// Edits to the returned fallback are lost, so store an instance with setSelectionModel
		// first when it must be changed.
		return (this.selectionModel == null) ? new SelectionModel() : this.selectionModel;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final GenericVssTransferModel that = (GenericVssTransferModel) o;

		if (!getWriters().equals(that.getWriters()))
			return false;
		return getSelectionModel().equals(that.getSelectionModel());
	}

	@Override
	public int hashCode() {
		int result = getWriters().hashCode();
		result = 31 * result + getSelectionModel().hashCode();
		return result;
	}
}
