/*
 * Drives one JLabel, drawn in the disabled-label color, into one of three states. Loading shows
 * the loading icon, info shows no icon, and problem shows the fail icon. Each call resolves its
 * UiText against the StringResource at that moment and replaces both icon and text.
 */
package com.jalvelio.ui;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class UiStatusLabel {

	private final StringResource strRes;
	private final UiImages uiImages;
	private final JLabel label;
	
	public UiStatusLabel(StringResource strRes, UiImages uiImages) {
      this.strRes = strRes;
      this.uiImages = uiImages;
      label = new JLabel();
      label.setForeground(UIManager.getColor("Label.disabledForeground"));
	}
	
	public JLabel getUI() {
	   return label;
	}

   public void showLoading() {
      showLoading(UiText.resource("ui.loading"));
   }
	
	public void showLoading(UiText text) {
	   ImageIcon icon = uiImages.loading();
      setText(icon, true, text);
	}
	
	public void setInfo(UiText text) {
      setText(null, false, text);
	}
	
	public void setProblem(UiText text) {
      ImageIcon icon = uiImages.fail();
      setText(icon, false, text);
	}
	
   /**
    * observe is true only for the loading state, and only then is the label attached to the icon.
    */
   private void setText(ImageIcon icon, boolean observe, UiText text) {
      if (observe && icon != null) {
         // With the label as image observer, new frames of an animated image repaint this label.
         icon.setImageObserver(label);
      }
      label.setIcon(icon);
      // The text is resolved at each call, so a UiText built earlier yields the resource value
      // current at this point.
      label.setText(text.toText(strRes));      
   }
	   
   public void setVisible(boolean visible) {
      label.setVisible(visible);
   }
}
