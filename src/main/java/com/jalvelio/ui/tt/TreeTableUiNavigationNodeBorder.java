/*
 * Pads navigation nodes using the look-and-feel button border. It keeps that border's top and
 * bottom and caps left and right at 4, so (5,14,5,14) becomes (5,4,5,4). Without such a border it
 * falls back to 7,8,7,4, and it paints nothing itself.
 */
package com.jalvelio.ui.tt;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

class TreeTableUiNavigationNodeBorder extends AbstractBorder {

    @Override public Insets getBorderInsets(Component c, Insets insets) {
        Border buttonBorder = UIManager.getBorder("Button.border");
        if (buttonBorder != null) {
            Insets i = buttonBorder.getBorderInsets(c);
            insets.set(i.top, Math.min(4, i.left), i.bottom, Math.min(4, i.right));
        }else{
            insets.set(7, 8, 7, 4);
        }
        return insets;
    }
}
