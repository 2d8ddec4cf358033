/*
 * Places a UiStatusLabel inside two nested transparent MigLayout panels. The inner panel lets the
 * label grow horizontally; the outer one fills its space and places the content centered
 * horizontally and a third of the way down. Status calls go to the label, while visibility is
 * applied to the outer panel, which getUI returns.
 */
package com.jalvelio.ui;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class UiInfoPanel {

	private final JPanel panel;
	private final UiStatusLabel label;
	
	public UiInfoPanel(StringResource strRes, UiImages uiImages) {
      label = new UiStatusLabel(strRes, uiImages);

      JPanel infoPanel = new JPanel(new MigLayout("ins 0, fillx", "[::]"));
      infoPanel.add(label.getUI(), "growx");
      infoPanel.setOpaque(false);

      panel = new JPanel(new MigLayout("ins 0, fill", "[center]", "[align 33%]"));
      panel.setOpaque(false);
      panel.add(infoPanel);
	}
	
	public JComponent getUI() {
	   return panel;
	}
	
	public void showLoading() {
	   // Falls back to the "ui.loading" resource key when no text is given.
	   label.showLoading(UiText.resource("ui.loading"));
	}
	
	public void showLoading(UiText text) {
	   label.showLoading(text);
	}
	
	public void setInfo(UiText text) {
	   label.setInfo(text);
	}
	
	public void setProblem(UiText text) {
	   label.setProblem(text);
	}
	
	public boolean isVisible() {
	   return panel.isVisible();
	}
	
	public void setVisible(boolean visible) {
	   panel.setVisible(visible);
	}
}
