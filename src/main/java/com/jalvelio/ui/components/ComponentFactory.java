package com.jalvelio.ui.components;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds styled Swing components shared by the progress views.
 */
@Component
public class ComponentFactory {

    /**
     * Callers pass the string resource of the UI; the components built so far carry no text of
     * their own, their owners set it.
     */
    @Autowired
    public ComponentFactory(StringResource strRes) {
        Preconditions.checkNotNull(strRes, "strRes");
    }

    /**
     * A horizontal 0-100 progress bar painted in the style's colours and font, with its text
     * centred or left aligned as the style says, and at least the style's height.
     */
    public JProgressBar progressBar(UiStyles.ProgressBarStyle style) {
        // The range is 0 to 100, so callers set the value as a percentage.
        JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        bar.setUI(new StyledProgressBarUI(style));
        bar.setFont(style.getFont());
        bar.setForeground(style.getForeground());
        bar.setBorderPainted(true);
        // The size is read after the UI and font are set, so the width reflects both.
        Dimension preferred = bar.getPreferredSize();
        bar.setMinimumSize(new Dimension(bar.getMinimumSize().width, style.getMinimumHeight()));
        // The height never drops below the style's minimum. For example, a natural height of 14
        // with a minimum of 20 gives 20.
        bar.setPreferredSize(new Dimension(preferred.width, Math.max(preferred.height, style.getMinimumHeight())));
        return bar;
    }

    private static final class StyledProgressBarUI extends BasicProgressBarUI {
        private final UiStyles.ProgressBarStyle style;

        StyledProgressBarUI(UiStyles.ProgressBarStyle style) {
            this.style = style;
        }

        @Override
        protected Color getSelectionForeground() {
            return style.getSelectionForeground();
        }

        @Override
        protected Color getSelectionBackground() {
            return style.getSelectionBackground();
        }

        @Override
        protected void paintString(Graphics g, int x, int y, int width, int height, int amountFull, Insets b) {
            // Any alignment other than LEFT uses the basic painting, which centres the text.
            if (style.getAlignment() != UiStyles.ProgressBarStyle.Alignment.LEFT) {
                super.paintString(g, x, y, width, height, amountFull, b);
                return;
            }
            // Left aligned text: drawn once in the selection background colour and once, clipped
            // to the filled part, in the selection foreground colour.
            String text = progressBar.getString();
            if (text == null || text.isEmpty()) {
                return;
            }
            // This works on a copy, so the hint, colour and clip do not leak into the caller's
            // graphics. The copy is disposed even if drawing throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(progressBar.getFont());
                FontMetrics metrics = g2.getFontMetrics();
                // The text starts 5 pixels in from the left edge.
                int textX = x + 5;
                // This is the baseline that centres the text vertically. For example, height 20,
                // font height 14 and ascent 11 give y + 3 + 11.
                int textY = y + (height - metrics.getHeight()) / 2 + metrics.getAscent();
                g2.setColor(getSelectionBackground());
                g2.drawString(text, textX, textY);
                // With nothing filled, the second pass is skipped and only the first colour shows.
                if (amountFull > 0) {
                    g2.setColor(getSelectionForeground());
                    g2.clipRect(x, y, amountFull, height);
                    g2.drawString(text, textX, textY);
                }
            } finally {
                g2.dispose();
            }
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            Dimension size = super.getPreferredSize(c);
            // This keeps the minimum height when a layout asks the UI rather than the bar for its
            // preferred size.
            return new Dimension(size.width, Math.max(size.height, style.getMinimumHeight()));
        }
    }
}
