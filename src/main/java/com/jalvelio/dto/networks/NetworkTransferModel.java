/*
 * Wraps a single SelectionModel for a network transfer and delegates equality and hashing to it,
 * so two transfers are equal exactly when their selection models are.
 */
package com.jalvelio.dto.networks;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NetworkTransferModel {
  private final SelectionModel selectionModel;

  @JsonCreator
  public NetworkTransferModel(@JsonProperty("selectionModel") SelectionModel selectionModel) {
    this.selectionModel = selectionModel;
  }

  public SelectionModel getSelectionModel() {
    return selectionModel;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NetworkTransferModel that = (NetworkTransferModel) o;
    // Requires a non-null selectionModel, since both equals and hashCode dereference it directly.
    return selectionModel.equals(that.selectionModel);
  }

  @Override
  public int hashCode() {
    return selectionModel.hashCode();
  }
}
