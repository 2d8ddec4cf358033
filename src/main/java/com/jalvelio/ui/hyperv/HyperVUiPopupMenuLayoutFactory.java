/*
 * Spring component that holds the shared telemetry and string resources and builds popup menu
 * layouts on request.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.components.PopupMenuView;
import com.talrotro.telemetry.TelemetryOperations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVUiPopupMenuLayoutFactory {

  private final TelemetryOperations telemetry;
  private final StringResource stringResource;

  @Autowired
  public HyperVUiPopupMenuLayoutFactory(TelemetryOperations telemetry,
                                        StringResource stringResource) {
    this.telemetry = telemetry;
    this.stringResource = stringResource;
  }

  /**
   * Each call returns a new layout bound to the given controller, popup and busy flag; nothing is
   * cached between calls.
   */
  HyperVUiPopupMenuLayout create(HyperVUiController controller,
                                 PopupMenuView popup,
                                 UiBusyProperty busy) {
    return new HyperVUiPopupMenuLayout(stringResource, telemetry, controller, popup, busy);
  }
}
