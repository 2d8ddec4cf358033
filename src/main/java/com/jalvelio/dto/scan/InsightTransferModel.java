/*
 * Immutable set of four flags read from and written to JSON, with two shortcut constructors that
 * fill in defaults. The creator constructor binds all four flags. The three-argument constructor
 * leaves licensed false, and the no-argument one disables discovery and sets every other flag
 * false.
 */
package com.jalvelio.dto.scan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(Include.NON_EMPTY)
public class InsightTransferModel {
  private final boolean discoveryDisabled;
  private final boolean licensed;
  private final boolean hideScanButton;
  private final boolean hideScanLogs;

  @JsonCreator
  public InsightTransferModel(
      @JsonProperty("discoveryDisabled") boolean discoveryDisabled,
      @JsonProperty("licensed") boolean licensed,
      @JsonProperty("hideScanButton") boolean hideScanButton,
      @JsonProperty("hideScanLogs") boolean hideScanLogs
  ) {
    this.discoveryDisabled = discoveryDisabled;
    this.licensed = licensed;
    this.hideScanButton = hideScanButton;
    this.hideScanLogs = hideScanLogs;
  }

  public InsightTransferModel(
      boolean discoveryDisabled,
      boolean hideScanButton,
      boolean hideScanLogs
  ) {
    // Through this constructor, licensed is always false.
    this(discoveryDisabled, false, hideScanButton, hideScanLogs);
  }

  public InsightTransferModel() {
    // Default state: discoveryDisabled is true, and licensed, hideScanButton and hideScanLogs are
    // false.
    this(true, false, false, false);
  }

  public boolean isDiscoveryDisabled() {
    return discoveryDisabled;
  }

  public boolean isLicensed() {
    return licensed;
  }

  public boolean isHideScanButton() {
    return hideScanButton;
  }

  public boolean isHideScanLogs() {
    return hideScanLogs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because classes are compared with getClass, an instance of a subclass never equals an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    InsightTransferModel that = (InsightTransferModel) o;

    return discoveryDisabled == that.discoveryDisabled && licensed == that.licensed
        && hideScanButton == that.hideScanButton && hideScanLogs == that.hideScanLogs;
  }

  @Override
  public int hashCode() {
    // Hashes the same four flags that equals compares.
    return Objects.hash(discoveryDisabled, licensed, hideScanButton, hideScanLogs);
  }
}
