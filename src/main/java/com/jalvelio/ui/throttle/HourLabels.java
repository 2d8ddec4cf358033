/*
 * Paints the hour numbers above the throttle table, thinning the labels when the component is too
 * narrow to show one per hour. Each label is placed at its hour's share of the component width, so
 * it lines up with the table columns below.
 */
package com.jalvelio.ui.throttle;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;

import javax.swing.JComponent;

class HourLabels extends JComponent
{
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(SystemColor.textText);

        FontMetrics fm = g.getFontMetrics();
        int anchorCount = ThrottleMapTableModel.HOURS;

        // The slot for one label is the width of the widest number plus 10 pixels of spacing.
        int labelWidth = fm.stringWidth("" + anchorCount) + 10;
        int totalWidth = getWidth();
        int maxLabelCount = totalWidth / Math.max(1, labelWidth);
        int labelCount = ThrottleMapTableModel.HOURS;

        if (maxLabelCount < anchorCount)
        {
            labelCount = ThrottleMapTableModel.HOURS;
            // When fewer than half the labels fit, only a quarter of them are drawn, giving a step
            // of 4 when the hour count is a multiple of four. Otherwise every hour is labelled.
            if (maxLabelCount < anchorCount / 2)
            {
                labelCount = anchorCount / 4;
            }
        }

        int hourStep = anchorCount / labelCount;
        // Each hour gets an equal share of the width. At 480 pixels, hour 12 starts at x = 240,
        // and the two-digit shift below moves it to 235.
        double w = totalWidth / 24.0;
        for (int i = 0; i < anchorCount; i += hourStep)
        {
            int x = (int) (i * w);
            String hour = Integer.toString(i);

            // Fine tune positions a little.
            if (i > 9)
            {
                x -= 5;
            }

            g2.drawString(hour, x, 12);
        }
    }
}
