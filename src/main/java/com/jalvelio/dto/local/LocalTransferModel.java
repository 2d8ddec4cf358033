/*
 * Wraps one SelectionModel for JSON transfer, built by Jackson from the "selectionModel" property;
 * equality and hashing delegate to that model.
 */
package com.jalvelio.dto.local;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO object for sending info about a file or directory
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LocalTransferModel {

    //--- fields

    private final SelectionModel selectionModel;

    //--- constructors

    /**
     * Constructor.
     */
    @JsonCreator
    public LocalTransferModel(
            @JsonProperty("selectionModel") SelectionModel selectionModel
    ) {
        this.selectionModel = selectionModel;
    }


    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    //--- methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalTransferModel that = (LocalTransferModel) o;

        // Requires a non-null selection model on this instance; a null one throws
        // NullPointerException here and in hashCode.
        return selectionModel.equals(that.selectionModel);

    }

    @Override
    public int hashCode() {
        // Matches equals, so equal transfer models share a hash code.
        return selectionModel.hashCode();
    }
}
