/*
 * Swing action that switches the log model's summary flag on or off and mirrors it in the button's
 * selected state. The flag itself lives in LogModel. Each click reports a telemetry event, flips
 * the flag, then reads the flag back into SELECTED_KEY.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.telemetry.EventName;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Action that performs on or off the summary log option.
 *
 */
@Component
public class SummaryAction extends AbstractAction {

   private final LogModel logModel;
   private final TelemetryOperations telemetry;

   @Autowired
   SummaryAction(StringResource strRes, LogModel logModel, TelemetryOperations telemetry) {
      this.logModel = logModel;
      this.telemetry = telemetry;
      putValue(NAME, strRes.getString("ui.summary"));
      putValue(SHORT_DESCRIPTION, strRes.getString("ui.summary.tooltip"));
      // Seeds the selected state so toggle buttons built from this action start in step with the
      // model.
      putValue(SELECTED_KEY, logModel.isSummary());
   }

   public boolean isSelected() {
      return logModel.isSummary();
   }

   private void setSelected(boolean selected) {
      putValue(SELECTED_KEY, selected);
   }

   @Override
   public void actionPerformed(ActionEvent ae) {
      telemetry.trackEvent(EventName.SUMMARY.getName());
      logModel.setSummary(!logModel.isSummary());
      // Re-reads the model after flipping, so SELECTED_KEY matches it; for example, false becomes
      // true and the button shows as selected.
      setSelected(logModel.isSummary());
   }
}
