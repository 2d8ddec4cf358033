package com.jalvelio.ui.options.pages;

import com.jalvelio.ui.settings.UiSettings;

import javax.swing.JComponent;
import javax.swing.SpinnerNumberModel;

public class GuiUtils {

  /**
   * Creates a SpinnerNumberModel with the given step size, scaling min and max by the given factor
   */
  static SpinnerNumberModel createSpinnerNumberModel(final int min, final int max, final int stepSize, final double scale) {
    SpinnerNumberModel model = new SpinnerNumberModel();
    model.setStepSize(stepSize);
    // Scales the bounds and truncates them toward zero, for example min 5 with scale 0.5 gives 2.
    // The value stays at the default 0, even if that lies outside the bounds.
    model.setMinimum((int) (min * scale));
    model.setMaximum((int) (max * scale));
    return model;
  }

  /**
   * Creates a SpinnerNumberModel with step size 1 and scaling 1
   */
  static SpinnerNumberModel createSpinnerNumberModel(final int min, final int max) {
    return createSpinnerNumberModel(min, max, 1, 1);
  }

  /**
   * Disables and sets a tooltip for the components if a profiling is applied on the given property key
   */
  public static void profileDisable(
      final String tooltip, final UiSettings settings, final String userSettingKey, final JComponent... components) {
    profileDisable(() -> {
    }, () -> {
    }, tooltip, settings, userSettingKey, components);
  }

  /**
   * Disables and sets a tooltip for the components if a profiling is applied on the given property key, executes the
   * hooks
   */
  public static void profileDisable(
      final Runnable profiled,
      final Runnable notProfiled,
      final String tooltip,
      final UiSettings settings,
      final String userSettingKey,
      final JComponent... components) {

    // Both branches set the state, so calling this again after the profile changes re-enables the
    // controls and clears their tooltips.
    if (settings.isProfiled(userSettingKey)) {
      for (JComponent comp : components) {
        comp.setEnabled(false);
        comp.setToolTipText(tooltip);
      }
      profiled.run();
    }
    else {
      for (JComponent comp : components) {
        comp.setEnabled(true);
        comp.setToolTipText(null);
      }
      notProfiled.run();
    }
  }
}
