package com.jalvelio.ui.wizard;

import com.jalvelio.ui.model.UiStyles;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class WizardProgressComponent extends JPanel {
    private final Dimension circleSize;

    // "todo" nodes
    private final UiStyles.WizardNodeStyle todo;
    private final UiStyles.WizardNodeStyle active;
    private final UiStyles.WizardNodeStyle done;
    private final float strokeWidth;
    /**
     * maxGapSize is the styled gap; gapSize is the gap in current use, reset on each
     * preferred-size call.
     */
    private int gapSize;
    private int maxGapSize;

    /**
     * 1-based current page; 0 means no position has been set.
     */
    private int pageIndex = 0;
    private int pageCount = 0;

    WizardProgressComponent(UiStyles.WizardProgressStyle styles) {
        this.circleSize = new Dimension(styles.getCircleWidth(), styles.getCircleHeight());
        this.maxGapSize = styles.getGap();

        this.gapSize = maxGapSize;
        this.todo = styles.getTodo();
        this.active = styles.getActive();
        this.done = styles.getDone();
        this.strokeWidth = styles.getCircleStroke();
    }

    void setPosition(int pageNumber, int pageCount) {
        this.pageIndex = pageNumber;
        this.pageCount = pageCount;
    }

    @Override
    public Dimension getMinimumSize() {
        // Using the preferred size as the minimum keeps layouts from squeezing the row below the
        // width all circles need.
        return this.getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        // Many pages use a fixed gap of 30
        gapSize = pageCount < 7 ? maxGapSize : 30;
        // Example: 5 pages, circle width 20, styled gap 40, stroke 2 gives 5*20 + 4*40 + 2*2 = 264
        // wide; with a circle height of 20, the height is 20 + 4 = 24.
        float width = pageCount * circleSize.width + (pageCount - 1) * gapSize + 2 * strokeWidth;
        float height = circleSize.height + 2 * strokeWidth;

        // Rounding up keeps a fractional stroke from clipping the last circle.
        return new Dimension((int) Math.ceil(width), (int) Math.ceil(height));
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
        );

        // Nothing to draw without a position
        if (pageIndex == 0 || pageCount == 0) {
            return;
        }

        // Draw links
        this.drawLinks(g2, this.todo, pageIndex, pageCount + 1);
        this.drawLinks(g2, this.done, 1, pageIndex);

        // Draw nodes
        this.drawNodes(g2, this.todo, pageIndex + 1, pageCount + 1);
        this.drawNodes(g2, this.done, 1, pageIndex);
        this.drawNodes(g2, this.active, pageIndex, pageIndex + 1);

        // Draw text
        this.drawText(g2, this.todo, pageIndex + 1, pageCount + 1);
        this.drawText(g2, this.done, 1, pageIndex);
        this.drawText(g2, this.active, pageIndex, pageIndex + 1);
    }

    private void drawLinks(Graphics2D g, UiStyles.WizardNodeStyle style, int fromPage, int toPage) {
        // Turns the 1-based range [fromPage, toPage) into zero-based slots; an empty range, such
        // as done pages when on page 1, draws nothing.
        for (int index = fromPage - 1; index < toPage - 1; index++) {
            float x = strokeWidth + (gapSize + circleSize.width) * index;
            float y = strokeWidth;

            // The last circle has no neighbour to its right, so its slot gets no link.
            if (index < pageCount - 1) {
                g.setColor(style.getForeground());
                g.setStroke(new BasicStroke(strokeWidth));
                int x1 = (int) (x + circleSize.width);
                int y1 = (int) (y + circleSize.height / 2f);
                int x2 = (int) (x + circleSize.width + gapSize);
                g.drawLine(x1, y1, x2, y1);
            }
        }
    }

    private void drawNodes(Graphics2D g, UiStyles.WizardNodeStyle style, int fromPage, int toPage) {
        for (int index = fromPage - 1; index < toPage - 1; index++) {
            float x = strokeWidth + (gapSize + circleSize.width) * index;
            float y = strokeWidth;

            // The fill is skipped for transparent styles, but the outline is always drawn.
            if (!style.isBackgroundTransparent()) {
                g.setColor(style.getBackground());
                g.fillOval((int) x, (int) y, circleSize.width, circleSize.height);
            }
            g.setColor(style.getForeground());
            g.setStroke(new BasicStroke(strokeWidth));
            g.drawOval((int) x, (int) y, circleSize.width, circleSize.height);
        }
    }

    private void drawText(Graphics2D g, UiStyles.WizardNodeStyle style, int fromPage, int toPage) {
        for (int index = fromPage - 1; index < toPage - 1; index++) {
            float x = strokeWidth + (gapSize + circleSize.width) * index;
            float y = strokeWidth;

            g.setColor(style.getTextColor());
            g.setFont(g.getFont().deriveFont(style.getTextSize()));

            // The label is the 1-based page number of the slot.
            String text = String.valueOf(index + 1);
            FontMetrics fontMetrics = g.getFontMetrics();
            int stringWidth = fontMetrics.stringWidth(text);
            int stringHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
            double centeredX = x + (circleSize.width - stringWidth) / 2.0;
            // Example: circle height 20 and font height 16 put the baseline at y + (20 - 8) / 2 +
            // 8 = y + 14.
            double centeredY = y + ((circleSize.height - stringHeight / 2.0) / 2.0) + stringHeight / 2.0;

            g.drawString(text, (float) centeredX, (float) centeredY);
        }
    }

}
