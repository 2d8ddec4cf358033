/*
 * Holds the versioned RMAN settings: a required version number, a licence flag and a selection
 * model. Jackson builds it through the annotated constructor, and code builds it through Builder,
 * which starts at version 1. equals, hashCode and toString look only at version and licenced, so
 * two models that differ only in selectionModel are equal.
 */
package com.jalvelio.dto.orarman;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class OracleRmanModel {

  /**
   * Overrides the class-level NON_EMPTY so that version is always written, whatever its value.
   */
  @JsonInclude(JsonInclude.Include.ALWAYS)
  private final int version;

  private final boolean licenced;

  private final SelectionModel selectionModel;

  /**
   * With required = true, Jackson rejects input that has no version; a missing licenced reads as
   * false because the parameter is a primitive.
   */
  @JsonCreator
  public OracleRmanModel(
      @JsonProperty(value = "version", required = true) int version,
      @JsonProperty("licenced") boolean licenced,
      @JsonProperty("selectionModel") SelectionModel selectionModel) {
    this.version = version;
    this.licenced = licenced;
    this.selectionModel = selectionModel;
  }

  public int getVersion() {
    return this.version;
  }

  @JsonInclude(JsonInclude.Include.ALWAYS)
  public boolean isLicenced() {
    return this.licenced;
  }

  public SelectionModel getSelectionModel() {
    return selectionModel;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    OracleRmanModel that = (OracleRmanModel) o;
    if (this.version != that.version) return false;
    return this.licenced == that.licenced;
  }

  @Override
  public int hashCode() {
    // For example, version 2 with licenced true gives 31 * 2 + 1 = 63.
    int result = this.version;
    result = 31 * result + (this.licenced ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "OracleRmanModel{" +
        "version=" + version +
        ", licenced=" + licenced +
        '}';
  }

  public static class Builder {
    /**
     * Default version for models built from scratch.
     */
    private int version = 1;
    private boolean licenced;
    private SelectionModel selectionModel;

    private Builder() {
    }

    /**
     * Copies version and licenced only; selectionModel starts null until it is set.
     */
    private Builder(OracleRmanModel oracleRmanModel) {
      this.version = oracleRmanModel.getVersion();
      this.licenced = oracleRmanModel.isLicenced();
    }

    public Builder version(int version) {
      this.version = version;
      return this;
    }

    /**
     * Sets the licenced field even though the method name is spelled licensed.
     */
    public Builder licensed(boolean licensed) {
      this.licenced = licensed;
      return this;
    }

    public Builder selectionModel(SelectionModel selectionModel) {
      this.selectionModel = selectionModel;
      return this;
    }

    public OracleRmanModel build() {
      return new OracleRmanModel(this.version, this.licenced, this.selectionModel);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(OracleRmanModel oracleRmanModel) {
    return new Builder(oracleRmanModel);
  }
}
