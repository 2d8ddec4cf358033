/*
 * Shows a system state tree for an already fetched transfer model, without the REST call: the
 * service builds the root, and this factory sets it on the one injected view.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.dto.systemstate.SystemStateTransferModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemStateUiBackupSourceFactory {

  private final SystemStateUiView view;
  private final SystemStateUiBackupService service;

  @Autowired
  public SystemStateUiBackupSourceFactory(
      SystemStateUiView view,
      SystemStateUiBackupService service) {
    this.view = view;
    this.service = service;
  }

  public SystemStateUiView create(SystemStateTransferModel model) {
    // The same view instance is returned on every call, so each call replaces the model shown
    // earlier.
    view.setModel(service.getSystemStateUiRoot(model));
    return view;
  }
}
