/*
 * Lays out a horizontal bar of components registered either as buttons or as nodes. It records
 * each component's kind in a map and keeps each kind in its own list, whose insertion order is the
 * left-to-right order on screen. The add and remove callbacks change these collections under the
 * container's tree lock, and the size and layout methods read them, skipping invisible components
 * every time. Every visible component gets the same height, and any component left with zero width
 * is made non-focusable. The main method opens a demo dialog with four buttons and five nodes.
 */
package com.jalvelio.ui.tt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/*
 This layout segregates buttons and nodes to separate groups.
 Buttons always first, and then nodes.
 Buttons are layed out horizontally one by one using their preferred size.
 Nodes are layed out horizontally one by one; the first visible node gets its width first,
 then the remaining width is given to the other nodes starting from the last one.
*/

class TreeTableUiNavigationBarLayout implements LayoutManager {
    /**
     * Constraint strings passed to Container.add; only BUTTON is matched, ignoring case, and any
     * other name, null included, registers a node.
     */
    static final String BUTTON = "button";
    static final String NODE = "node";

    private enum Type{
        BUTTON,
        NODE
    }

    /**
     * Lets removal find the list that holds a component; a component missing from the map is
     * ignored on removal.
     */
    private final Map<Component, Type> components = Maps.newHashMap();
    private final List<Component> buttons = Lists.newArrayList();
    private final List<Component> nodes = Lists.newArrayList();

    @Override
    public void addLayoutComponent(String name, Component comp) {
        synchronized (comp.getParent().getTreeLock()) {
            if(BUTTON.equalsIgnoreCase(name)) {
                components.put(comp, Type.BUTTON);
                buttons.add(comp);
            }else{
                components.put(comp, Type.NODE);
                nodes.add(comp);
            }
        }
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        synchronized (comp.getParent().getTreeLock()) {
            final Type type = components.remove(comp);
            if(type == null)
                return;
            switch(type){
                case BUTTON:
                    buttons.remove(comp);
                    break;
                case NODE:
                    nodes.remove(comp);
                    break;
                default:
                    throw new IllegalArgumentException("unknown type: " + type);
            }
        }
    }

    /**
     * Width is the container's current width, so the bar never asks to grow or shrink sideways.
     * Height is the tallest visible preferred height plus the top and bottom insets; visible
     * heights 22 and 26 with insets of 2 and 2 give 30.
     */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            final Dimension dim = new Dimension(parent.getWidth(), 0);
            final Insets insets = parent.getInsets();
            for(Component component : components.keySet()) {
                if(!component.isVisible())
                    continue;
                final Dimension size = component.getPreferredSize();
                dim.height = Math.max(dim.height, size.height);
            }
            dim.height += insets.top + insets.bottom;
            return dim;
        }
    }

    /**
     * Counts every visible button's minimum width but only the first visible node's, because the
     * later nodes may shrink to zero in layoutContainer. Buttons 30 and 40 wide, nodes 60, 80 and
     * 50 wide and side insets of 1 each give 30+40+60+2 = 132.
     */
    @Override
    public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            final Dimension dim = new Dimension(0, 0);
            final Insets insets = parent.getInsets();

            // Buttons
            for(Component component : buttons) {
                if(!component.isVisible())
                    continue;
                final Dimension size = component.getMinimumSize();
                dim.width += size.width;
                dim.height = Math.max(dim.height, size.height);
            }

            // Nodes
            int visibleIndex = 0;
            for(int i = 0; i < nodes.size(); i++) {
                Component component = nodes.get(i);
                if(!component.isVisible())
                    continue;
                final Dimension size = component.getMinimumSize();
                if (visibleIndex == 0)
                    dim.width += size.width;
                dim.height = Math.max(dim.height, size.height);
                visibleIndex++;
            }
            dim.width += insets.left + insets.right;
            dim.height += insets.top + insets.bottom;
            return dim;
        }
    }

    private int countVisibleButtons(){
        return (int)this.buttons.stream().filter(Component::isVisible).count();
    }
    private int countVisibleNodes(){
        return (int)this.nodes.stream().filter(Component::isVisible).count();
    }
    /**
     * Returns a position in the full node list, not among visible nodes, or -1 when no node is
     * visible.
     */
    private int indexOfFirstVisibleNode(){
        for(int i = 0; i < this.nodes.size(); i++)
            if(this.nodes.get(i).isVisible())
                return i;
        return -1;
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            final Insets insets = parent.getInsets();
            final int maxWidth = parent.getWidth() - (insets.left + insets.right);
            final int maxHeight = parent.getHeight() - (insets.top + insets.bottom);
            int x = insets.left;
            int y = insets.top;

            // Buttons' preferred dims
            Dimension[] dimButtons = new Dimension[countVisibleButtons()];
            // Preferred sizes are captured into arrays indexed by visible position, so slot k
            // holds the k-th visible button or node.
            int visibleIndex = 0;
            for(int i = 0; i < this.buttons.size(); i++) {
                final Component component = this.buttons.get(i);
                if(!component.isVisible())
                    continue;
                dimButtons[visibleIndex++] = component.getPreferredSize();
            }

            // Nodes' preferred dims
            Dimension[] dimNodes = new Dimension[countVisibleNodes()];
            visibleIndex = 0;
            for(int i = 0; i < this.nodes.size(); i++) {
                final Component component = this.nodes.get(i);
                if(!component.isVisible())
                    continue;
                dimNodes[visibleIndex++] = component.getPreferredSize();
            }

            // Height
            int h = Math.min(maxHeight,
                    Stream.concat(Stream.of(dimButtons), Stream.of(dimNodes)).
                            mapToInt(dim -> dim.height).max().orElse(0)
            );

            // Buttons
            visibleIndex = 0;
            // Every component gets the same height h: the tallest visible preferred height, capped
            // at the inner height, or 0 when nothing is visible. Buttons are placed first,
            // starting at the left inset.
            for(int i = 0; i < this.buttons.size(); i++) {
                final Component component = this.buttons.get(i);
                if(!component.isVisible())
                    continue;
                final Dimension dim = dimButtons[visibleIndex++];
                int w = dim.width;
                // A button that would run past the width is cut to the space left, and any later
                // button then gets zero width; with maxWidth 100 and buttons 60 and 70 wide, the
                // second is narrowed to 40.
                if(x + w > maxWidth) {
                    w = maxWidth - x;
                }
                component.setBounds(x, y, w, h);
                // Zero-width components are removed from focus traversal so keyboard focus cannot
                // land on something that cannot be seen.
                component.setFocusable(w != 0);
                x += w;
            }

            // Nodes
            if(dimNodes.length < 1)
                return;

            // Reached only when at least one node is visible; nodes share whatever width the
            // buttons left.
            int remainingWidth = maxWidth - x;
            int[] widths = new int[dimNodes.length];
            final int firstVisibleNodeIndex = indexOfFirstVisibleNode();

            // Allocate width for the first visible node
            Dimension dim = dimNodes[0];
            // dimNodes[0] belongs to the first visible node, which is served before all the
            // others.
            final int w = Math.min(remainingWidth, dim.width);
            widths[0] = w;
            remainingWidth -= w;

            // Allocate widths for the rest nodes, starting from last node down to first node
            if(dimNodes.length >= 2) {
                // Widths are filled from the last visible node backwards into widths[length-1]
                // down to widths[1]. The loop stops above the first visible node's list index, so
                // widths[0] is kept and middle nodes shrink first: with 300 pixels left and
                // preferred widths 100, 150, 120 and 80, the nodes get 100, 0, 120 and 80.
                int widthIndex = dimNodes.length - 1;
                for (int i = this.nodes.size() - 1; i > (firstVisibleNodeIndex); i--) {
                    final Component component = this.nodes.get(i);
                    if (!component.isVisible())
                        continue;
                    Dimension nodeSize = component.getPreferredSize();
                    final int nodeWidth = Math.min(remainingWidth, nodeSize.width);
                    widths[widthIndex] = nodeWidth;
                    remainingWidth -= nodeWidth;
                    widthIndex--;
                }
            }

            // Layout nodes (buttons are already laid out in the block above)
            int widthIndex = 0;
            // Visible nodes are placed left to right in list order, continuing from where the last
            // button ended.
            for(int i = 0; i< this.nodes.size(); i++){
                final Component component = this.nodes.get(i);
                if(!component.isVisible())
                    continue;
                final int nodeWidth = widths[widthIndex];
                component.setBounds(x, y, nodeWidth, h);
                component.setFocusable(nodeWidth != 0);
                x += nodeWidth;
                widthIndex ++;
            }
        }
    }

    @Override
    public String toString() {
        return "NavigationBarLayout{}";
    }

    //Just for testing
    public static void main(String[] args) {
        // Demo panel; narrowing the dialog shows buttons being cut and middle nodes collapsing
        // first.
        final JPanel panel = new JPanel(new TreeTableUiNavigationBarLayout());
        panel.add(new JButton("button0"), BUTTON);
        panel.add(new JButton("button1"), BUTTON);
        panel.add(new JButton("button2"), BUTTON);
        panel.add(new JButton("buttonN"), BUTTON);
        panel.add(new JButton("Level0"), NODE);
        panel.add(new JButton("Level1"), NODE);
        panel.add(new JButton("Level2"), NODE);
        panel.add(new JButton("Level3"), NODE);
        panel.add(new JButton("LevelN"), NODE);
        final JDialog dialog = new JDialog();
        dialog.setSize(640, 480);
        // A JDialog content pane uses BorderLayout by default, so the panel lands in the center
        // and spans the dialog's width.
        dialog.getContentPane().add(panel);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }
}
