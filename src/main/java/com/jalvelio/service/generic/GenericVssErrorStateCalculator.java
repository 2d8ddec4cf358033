/*
 * Passes the generic VSS model through unchanged: calculate ignores the backup tree model and
 * returns its input instance.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.vss.VssErrorStateCalculator;
import com.jalvelio.vss.model.VssTreeModel;

/**
 * Doesn't do anything
 */
public class GenericVssErrorStateCalculator implements VssErrorStateCalculator<GenericVssModel> {

  @Override
  public GenericVssModel calculate(GenericVssModel inputModel, VssTreeModel backupTreeModel) {
    return inputModel;
  }
}
