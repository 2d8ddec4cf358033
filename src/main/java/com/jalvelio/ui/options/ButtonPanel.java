/*
 * Builds a right- or left-aligned row holding OK and Cancel buttons that share one ActionListener,
 * which tells them apart by their action commands OK_ACTION and CANCEL_ACTION. The button fields
 * stay null until createOkCancelHelp runs, so getButtonByAction returns null and disableOkButton
 * cannot be used before then. Enabling or disabling the panel passes the same state on to
 * whichever buttons already exist.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

class ButtonPanel extends JPanel {

  static final String OK_ACTION = "OK_ACTION";
  static final String CANCEL_ACTION = "CANCEL_ACTION";

  private final StringResource strRes;
  private JButton okButton;
  private JButton cancelButton;

  ButtonPanel(StringResource strRes, int align) {
    super();
    this.strRes = strRes;
    setLayout(new FlowLayout(align));
  }

  /**
   * Any string other than the two action constants gives null; action must be non-null because
   * equals is called on it.
   */
  JButton getButtonByAction(String action) {
    if (action.equals(OK_ACTION)) {
      return okButton;
    }
    else if (action.equals(CANCEL_ACTION)) {
      return cancelButton;
    }
    return null;
  }


  /**
   * Adds only the OK and Cancel buttons, in that order, both wired to al, then sizes them alike so
   * the wider label sets the width of both.
   */
  void createOkCancelHelp(ActionListener al) {
    okButton = createOkButton(al);
    cancelButton = createCancelButton(al);

    add(okButton);
    add(cancelButton);

    ArrayList<JComponent> list = new ArrayList<>(3);
    list.add(cancelButton);
    list.add(okButton);

    equalizeComponentSizes(list);
    list.clear();
  }

  void disableOkButton() {
    okButton.setEnabled(false);
  }

  private JButton createCancelButton(ActionListener al) {
    JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
    cancelButton.addActionListener(al);
    // The mnemonic is the first character of the Cancel label itself, so that resource must be a
    // non-empty string or charAt(0) throws.
    cancelButton.setMnemonic(strRes.getString("ui.cancel").charAt(0));
    cancelButton.setActionCommand(CANCEL_ACTION);

    return cancelButton;
  }

  private JButton createOkButton(ActionListener al) {
    JButton okButton = new JButton(strRes.getString("ui.ok"));
    okButton.addActionListener(al);
    okButton.setActionCommand(OK_ACTION);
    // Unlike Cancel, the OK mnemonic comes from its own resource key rather than from the label
    // text.
    okButton.setMnemonic(strRes.getString("ui.ok.mnemonic").charAt(0));

    return okButton;
  }

  /*
   * @see java.awt.Component#setEnabled(boolean)
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // The null checks let this run safely before createOkCancelHelp has made the buttons.
    for (JButton button : new JButton[]{okButton, cancelButton}) {
      if (button != null) {
        button.setEnabled(enabled);
      }
    }
  }

  /*
   * Equalize the sizes of a *list* of components
   */
  public static void equalizeComponentSizes(List<JComponent> components) {
    // Two passes: the first takes the largest preferred width and height separately, so buttons of
    // 60x25 and 80x23 give 80x25; the second gives each component its own clone of that size as
    // preferred and maximum, so no two share one mutable Dimension. An empty list changes nothing.
    int i = 0;
    Dimension maxPreferred = new Dimension(0, 0);
    JComponent oneComponent = null;
    Dimension thisPreferred = null;

    // first, create max preferred from all components
    for (i = 0; i < components.size(); i++) {
      oneComponent = components.get(i);
      thisPreferred = oneComponent.getPreferredSize();
      maxPreferred.width = Math.max(maxPreferred.width, (int) thisPreferred.getWidth());
      maxPreferred.height = Math.max(maxPreferred.height, (int) thisPreferred.getHeight());
    }

    //set each component to max preferred
    for (i = 0; i < components.size(); i++) {
      oneComponent = components.get(i);
      oneComponent.setPreferredSize((Dimension) maxPreferred.clone());
      oneComponent.setMaximumSize((Dimension) maxPreferred.clone());
    }
  }
}
