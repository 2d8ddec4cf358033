/*
 * Read-only, borderless, transparent text pane in the label font, used to show text that can still
 * be selected and copied. A replacement editor kit gives paragraphs a view laid out at
 * Short.MAX_VALUE width, so lines never wrap, and whose minimum span equals its preferred span.
 * The "select-word" action is mapped to select-all, so a double-click selects the whole value.
 * Stretch mode reports zero minimum and preferred widths.
 */
package com.jalvelio.ui;

import java.awt.Dimension;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class ValueTextPane extends JTextPane  {
   
   private boolean stretch;

   public ValueTextPane(String text) {
      this();
      setText(text);
   }
   
   public ValueTextPane() {
      setFont(UIManager.getFont("Label.font"));
      setOpaque(false);
      setEditable(false);
      setBorder(null);

      setEditorKit(new StyledEditorKit() {
         // This initializer runs before setEditorKit replaces the kit, so it captures the pane's
         // previous kit, whose view factory still creates every non-paragraph view.
         final EditorKit editorKit = getEditorKit();

         @Override
         public ViewFactory getViewFactory() {
            return new ViewFactory() {
               @Override
               public View create(Element elem) {
                  String kind = elem.getName();

                  if (kind != null && kind.equals(AbstractDocument.ParagraphElementName)) {
                     return new ParagraphView(elem) {
                        @Override
                        public void layout(int width, int height) {
                           // The offered width is ignored, so a paragraph is never broken into
                           // several lines.
                           super.layout(Short.MAX_VALUE, height);
                        }

                        @Override
                        public float getMinimumSpan(int axis) {
                           // Using the preferred span as the minimum keeps the layout from
                           // squeezing the paragraph below its full text length.
                           return super.getPreferredSpan(axis);
                        }
                     };
                  } else {
                     return editorKit.getViewFactory().create(elem);
                  }
               }
            };
         }
      });

      // The caret looks up "select-word" for a double-click, so this mapping makes a double-click
      // select all.
      getActionMap().put("select-word", getActionMap().get("select-all"));
   }
   
   /*
    * In stretch mode the pane reports a minimum and preferred width of 0, keeping only the height,
    * so that the parent decides the width according to its own rules.
    */
   
   public ValueTextPane stretch() {
      stretch = true;
      // Returns this so it can be chained after a constructor.
      return this;
   }
   
   @Override
   public Dimension getMinimumSize() {
      if (stretch) {
         // Only the width is replaced; the height still comes from the normal, unwrapped layout.
         return new Dimension(0, super.getMinimumSize().height);
      }
      return super.getMinimumSize();
   }
  
   @Override
   public Dimension getPreferredSize() {
      if (stretch) {
         return new Dimension(0, super.getPreferredSize().height);      
      }
      return super.getPreferredSize();
   }
}
