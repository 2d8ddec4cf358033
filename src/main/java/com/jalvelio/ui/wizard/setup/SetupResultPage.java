/*
 * Final page of the setup wizard. It shows a result message, hides Back and Next on entry, and
 * turns the Cancel button into the finish action.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class SetupResultPage extends WizardPage
{
  SetupResultPage(StringResource strRes) {
    // Tell the superclass the title of the step.
    super(strRes.getString("ui.wizard.setup.result"));

    // Set up our layout manager
    setLayout(new MigLayout("ins 0, fill"));

    // Set up the labels
    String content = "<html>" + strRes.getString("ui.wizard.setup.result.body") + "</html>";
    // Wrapping the text in html tags lets the label break long text across lines.
    JLabel label = new JLabel(content);
    add (label, "gaptop 20, growx");
  }

  @Override
  public void onEnter(List<WizardPage> path) {
    getController().getBackBtn().setVisible(false);
    getController().getNextBtn().setVisible(false);
    // Pressing this button finishes the wizard rather than cancelling it, so the finish callbacks
    // run and can mark the sub-models completed.
    getController().getCancelBtn().setAction(getController().getFinishAction());
  }

  @Override
  public boolean needsProgress() {
    return false;
  } 

}
