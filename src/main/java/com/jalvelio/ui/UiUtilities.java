/*
 * Static helpers for Swing component trees. They walk up to the enclosing window, continuing
 * through a popup menu's invoker. They enable, disable or set tooltips recursively on every
 * descendant. They compute the usable area of the screen a window is on, with screen insets such
 * as a taskbar removed.
 */
package com.jalvelio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class UiUtilities {
   
   /**
     * Return the first ancestor of c that is a <code>Window</code>. Returns
     * <code>null</code> if no ancestor can be found.
     * 
     * @param c
     *            the <code>Component</code> to get the <code>Window</code>
     *            ancestor of.
     * @return the first ancestor that is a <code>Window</code>, or
     *         <code>null</code> if one cannot be found.
     */
   public static Window getWindowAncestor(Component c) {
      // The walk starts at the parent, so c itself is never returned even when it is a Window.
      for (Component p = getParent(c); p != null; p = getParent(p)) {
         if (p instanceof Window) {
            return (Window)p;
         }
      }
      return null;
   }
   
   private static Component getParent(Component c) {
      Container p = c.getParent();
      // A popup menu without a parent continues from its invoker, so a component inside a popup
      // finds the window of the component that opened it.
      if (p == null && c instanceof JPopupMenu) {
         return ((JPopupMenu)c).getInvoker();
      }
      
      return p;
   }

   public static void enableContainer(Container container) {
      // The helper only touches descendants, so the container itself is set separately.
      setContainerComponentsEnabled(container, true);
      container.setEnabled(true);
   }
   
   public static void disableContainer(Container container) {
      setContainerComponentsEnabled(container, false);
      container.setEnabled(false);
   }
   
   public static void setContainerComponentsEnabled(Container container, boolean enabled) {
      Component[] components = container.getComponents();
      for (Component component : components) {
         component.setEnabled(enabled);
         // Recursion reaches any depth, because every component that is also a Container is
         // descended into.
         if (component instanceof Container) {
            setContainerComponentsEnabled((Container)component, enabled);
         }
      }
   }

   public static void setContainerComponentsToolTipText(Container container, String text) {
      Component[] components = container.getComponents();
      // Tooltips are set only on JComponents, but recursion covers every Container, so JComponents
      // nested inside plain AWT containers are reached too.
      for (Component component : components) {
         if (component instanceof JComponent) {
            ((JComponent)component).setToolTipText(text);
         }
         if (component instanceof Container) {
            setContainerComponentsToolTipText((Container)component, text);
         }
      }
   }
   
   /**
    * For a 1920x1080 screen at the origin with a bottom inset of 40, the result is x 0, y 0, width
    * 1920, height 1040. For a second screen at x 1920 with a top inset of 25, it is x 1920, y 25,
    * width 1920, height 1055.
    */
   public static Rectangle getWindowWorkArea(Window window) {
      GraphicsConfiguration gc = window.getGraphicsConfiguration();
      if (gc == null) {
         // fallback when the window has no graphics configuration
         return getPrimaryWorkArea();
      } else {
         Rectangle bounds = gc.getBounds();
         Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
         Rectangle workArea = new Rectangle();
         workArea.x      = bounds.x + insets.left;
         workArea.y      = bounds.y + insets.top;
         workArea.width  = bounds.width  - insets.left - insets.right;
         workArea.height = bounds.height - insets.top  - insets.bottom;
         return workArea;
      }
   }
   
   private static Rectangle getPrimaryWorkArea() {
      // Uses the whole default screen size at the origin, so no insets are removed in this
      // fallback.
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Rectangle workArea = new Rectangle();
      workArea.x = 0;
      workArea.y = 0;
      workArea.width = screenSize.width;
      workArea.height = screenSize.height;
      return workArea;
   }
}
