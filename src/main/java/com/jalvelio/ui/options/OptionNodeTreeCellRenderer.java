package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

class OptionNodeTreeCellRenderer<T> extends DefaultTreeCellRenderer {

  private final int width;
  private final Function<T, String> titleTransform;
  private final Function<T, Boolean> selectedTransform;
  private Color foregroundSelectionColor;
  private Color foregroundNonSelectionColor;
  private final StringResource strRes;

  OptionNodeTreeCellRenderer(StringResource strRes, String resourceId, Function<T, Boolean> selectedTransform,
          Function<T, String> titleTransform) {
    this.strRes = strRes;
    this.selectedTransform = selectedTransform;
    this.titleTransform = titleTransform;
    // Cell width is global across trees, while colours and inset are looked up per resourceId.
    width = getSize("ui.options.cell.width", 180);
    setForegroundSelectionColor(getColour(resourceId + ".foreground.selected", Color.BLACK));
    setForegroundNonSelectionColor(getColour(resourceId + ".foreground.deselected", Color.BLACK));
    // Defaults apply only when the resource is null or empty; a malformed value makes Color.decode
    // throw from the constructor.
    setBackgroundSelectionColor(getColour(resourceId + ".background.selected", Color.decode("#5555CC")));
    setBackgroundNonSelectionColor(getColour(resourceId + ".background.deselected", Color.decode("#AAAAAA")));
    Border b = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 1),
            BorderFactory.createEmptyBorder(5, getSize(resourceId + ".inset.left", 10), 5, 5));
    setBorder(b);
    setDisabledIcon(null);
    setLeafIcon(null);
    setClosedIcon(null);
    setOpenIcon(null);
    setOpaque(true);
    // The selection border matches the selection background, so no separate focus outline shows.
    setBorderSelectionColor(getBackgroundSelectionColor());
  }

  private int getSize(String key, int defaultSize) {
    String val = strRes.getString(key);
    try {
      // Missing, empty or non-numeric sizes all fall back to the default, e.g. "abc" gives 180 for
      // the width.
      if (Strings.isNullOrEmpty(val)) {
        return defaultSize;
      }
      return Integer.parseInt(val);
    }
    catch (Exception e) {
      return defaultSize;
    }
  }

  private Color getColour(String resource, Color defaultCol) {
    String colourCode = strRes.getString(resource);
    if (!Strings.isNullOrEmpty(colourCode)) {
      return Color.decode(colourCode);
    }
    else {
      return defaultCol;
    }
  }

  private Color getForegroundSelectionColor() {
    return foregroundSelectionColor;
  }

  private void setForegroundSelectionColor(Color foregroundSelectionColor) {
    this.foregroundSelectionColor = foregroundSelectionColor;
  }

  private Color getForegroundNonSelectionColor() {
    return foregroundNonSelectionColor;
  }

  private void setForegroundNonSelectionColor(Color foregroundNonSelectionColor) {
    this.foregroundNonSelectionColor = foregroundNonSelectionColor;
  }

  /**
   * Sets the value of the current tree cell to {@code value}.
   * If {@code selected} is true, the cell will be drawn as if selected.
   * If {@code expanded} is true the node is currently expanded and if
   * {@code leaf} is true the node represents a leaf and if
   * {@code hasFocus} is true the node currently has focus. {@code tree}
   * is the JTree the receiver is being configured for.
   * <p>
   * Returns the Component that the renderer uses to draw the value.
   *
   * @param tree     the JTree that is asking the renderer to draw; can be null
   * @param value    the value of the cell to be rendered. It is up to the
   *                 specific renderer to interpret and draw the value. For example,
   *                 if value is the String "true", it could be rendered as a
   *                 student who passed.
   * @param selected true if the cell is to be rendered with the
   *                 selection highlighted; otherwise, false
   * @param expanded true if the cell is an expanded tree node;
   *                 otherwise, false
   * @param leaf     true if the cell is a leaf node; otherwise, false
   * @param row      an integer specifying the display row, where 0 is the first row in the
   *                 tree and next row is 1 ...
   * @param hasFocus true if the cell has the focus; otherwise, false
   * @return in this case, it will return itself but this is required by implementing the UI extension class.
   */
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value,
          boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    T node = (T) value;
    // Selection comes from the node itself, overriding the tree's own selection state for drawing.
    selected = selectedTransform.apply(node);

    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

    // Height stays whatever the superclass computes; only width is fixed, making every row equally
    // wide.
    Dimension d = getPreferredSize();
    d.width = width;
    setMinimumSize(d);
    setPreferredSize(d);
    setMaximumSize(d);

    // Set after the super call, which would otherwise show the node's toString.
    setText(titleTransform.apply(node));

    // Colours are set after the super call so they override what DefaultTreeCellRenderer chose.
    if (selected) {
      setForeground(getForegroundSelectionColor());
      setBackground(getBackgroundSelectionColor());
    }
    else {
      setForeground(getForegroundNonSelectionColor());
      setBackground(getBackgroundNonSelectionColor());
    }


    return this;
  }
}
