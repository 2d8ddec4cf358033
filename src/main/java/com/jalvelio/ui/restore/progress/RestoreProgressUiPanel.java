/*
 * Extends the shared progress panel with a restart-required warning label and restart-now and
 * restart-later buttons, all created in the two overridden building hooks. reset hides all three
 * after the superclass reset, and the getters expose them, returning null until those hooks have
 * run.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUiPanel;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel holding the restore progress UI, with the restart notice and restart buttons.
 */
class RestoreProgressUiPanel extends ProgressUiPanel {

  private final StringResource strRes;
  private UiStyles uiStyles;
  private JButton restartNowButton;
  private JButton restartLaterButton;
  private JLabel restartLabel;

  RestoreProgressUiPanel(StringResource strRes, UiStyles uiStyles,
      ByteSpeedFormatter limitSpeedFormatter, UiImages uiImages) {
    super(strRes, uiStyles, limitSpeedFormatter, uiImages);
    this.strRes = strRes;
    this.uiStyles = uiStyles;
  }

  @Override
  protected void addComponentsBeforeButtonPanel(JPanel blocks) {
    restartLabel = new JLabel(strRes.getString("ui.progressuipanel.restart.required"));
    restartLabel.setForeground(uiStyles.getWarningForeground());
    restartLabel.setFont(uiStyles.getWarningFont());
    // The label goes into the blocks panel ahead of the button panel, styled with the warning
    // colour and font from the styles.
    blocks.add(restartLabel, "hidemode 3, span 2, newline, al right");
  }

  @Override
  protected JPanel createButtons() {
    // The superclass buttons are built first, so both restart buttons are appended after them in
    // the same panel.
    JPanel panel = super.createButtons();

    restartNowButton = new JButton(strRes.getString("ui.restart.now"));
    // Each mnemonic is the first character of its own resource string, so an empty string there
    // throws StringIndexOutOfBoundsException.
    restartNowButton.setMnemonic(strRes.getString("ui.restart.now.mnemonic").charAt(0));
    restartLaterButton = new JButton(strRes.getString("ui.restart.later"));
    restartLaterButton.setMnemonic(strRes.getString("ui.restart.later.mnemonic").charAt(0));
    panel.add(restartNowButton, "hidemode 3, align right");
    panel.add(restartLaterButton, "hidemode 3, align right");
    return panel;
  }

  @Override
  public void reset() {
    super.reset();
    // These fields are assigned only by the building hooks, so reset needs those hooks to have run
    // first or these calls fail on null.
    restartNowButton.setVisible(false);
    restartLaterButton.setVisible(false);
    restartLabel.setVisible(false);
  }

  public JButton getRestartNowButton() {
    return restartNowButton;
  }

  public JButton getRestartLaterButton() {
    return restartLaterButton;
  }

  public JLabel getRestartLabel() {
    return restartLabel;
  }
}
