/*
 * Supplies one options page together with its id and title.
 */
package com.jalvelio.ui.options;

public interface OptionPanelFactory {

  AbstractOptionsPage createPanel() throws Exception;
  OptionPageId getId();
  String getTitle();

}
