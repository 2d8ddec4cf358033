/*
 * Italic label that joins its messages into one HTML text, each followed by a space, so Swing can
 * wrap the text across lines.
 */
package com.jalvelio.ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

public class UiInfoLabel extends JLabel {

   public UiInfoLabel(String... messages) {
      Font font = getFont();
      setFont(font.deriveFont(Font.ITALIC));
      setText(formatAsHtml(messages));
   }
   
   private String formatAsHtml(String[] messages) {
      StringBuilder builder = new StringBuilder();
      builder.append("<html>");
      for (String s : messages) {
         builder.append(s);
         builder.append(" ");
      }
      builder.append("</html>");
      return builder.toString();
   }
   
   @Override
   public Dimension getPreferredSize() {
      // Reporting the minimum width as the preferred width lets the layout give the label less
      // width, so the HTML wraps, while the height stays at the unwrapped preferred height.
      return new Dimension(super.getMinimumSize().width, super.getPreferredSize().height);
   }
}
