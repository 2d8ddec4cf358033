/*
 * Wizard page that shows one labelled text field per custom field in its AdditionalInfoModel and
 * requires every field to be filled in. Field text goes back into that same model object only when
 * getData is called. On entry the Next button is replaced with a validating action. The nested
 * creator builds pages that are all bound to one shared model.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.WizardPage;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AdditionalInfoPage extends WizardPage implements ValidateOnNextWizardPage {
  private final HashMap<String, JTextField> fields = new HashMap<>();
  private final StringResource strRes;
  private final AdditionalInfoModel model;
  
  private AdditionalInfoPage(StringResource strRes, UiStyles.WizardStyle style, AdditionalInfoModel model) {
    super(strRes.getString("ui.wizard.additional.info"));
    this.strRes = strRes;
    this.model = model;
    setLayout(new MigLayout("fillx, ins 0", "[][]"));
    // HEADING
    JLabel label = new JLabel(strRes.getString("ui.wizard.additional.info"));
    label.setFont(style.getHeadingFont());
    add(label, "gaptop 20, gapbottom 20, spanx, wrap");
    
    Map<String,String> values = model.getValues();
    // one labelled text field per custom field
    for(Map.Entry<String, String> e: values.entrySet()) {
      String key = e.getKey();
      label = new JLabel(key + ":");
      add(label, "gapleft 10");
      
      JTextField field = new JTextField(e.getValue());
      // Keyed by the same names as the model, which getData relies on to find each field.
      fields.put(key, field);
      add(field, "growx, wrap");
    }
  }
  
  
  

  @Override
  public AdditionalInfoModel getData() {
    // copy results to model
    Map<String, String> values = model.getValues();
    for(Map.Entry<String, String> e: values.entrySet()) {
        // Overwrites the shared model's values in place, so anything holding the model sees the
        // latest text.
        e.setValue(fields.get(e.getKey()).getText());
    }
    return model;
  }

  // <editor-fold defaultstate="collapsed" desc="validation">
  @Override
  public void startActiveValidation() {
    monitorInputs(fields.values());
  }

  @Override
  public boolean validateControls() {
    // return not empty
    for(JTextField field: fields.values()) {
      // Any empty field fails validation; a page with no custom fields always passes.
      if(Strings.isNullOrEmpty(field.getText())) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public void onEnter(List<WizardPage> path) {
    // set default to show message if invalid
    getController().getNextBtn().setAction(new ValidateNextAction(strRes, this));
  }
  //</editor-fold>
  
  static class Creator implements WizardPageCreator {

    private final StringResource strRes;
    private final UiStyles.WizardStyle style;
    private final AdditionalInfoModel additionalInfoModel;

    Creator(StringResource strRes, UiStyles.WizardStyle style, AdditionalInfoModel additionalInfoModel) {
      this.strRes = strRes;
      this.style = style;
      this.additionalInfoModel = additionalInfoModel;
    }

    @Override
    public WizardPage createWizardPage() {
      return new AdditionalInfoPage(strRes, style, additionalInfoModel);
    }
  }

}
