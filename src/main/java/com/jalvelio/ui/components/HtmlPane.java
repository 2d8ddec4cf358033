package com.jalvelio.ui.components;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only HTML text that looks like a label (same font, colour and background) and wraps to the
 * width it is given. Links in it open in the desktop browser.
 */
public class HtmlPane extends JEditorPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(HtmlPane.class);

    public HtmlPane(String html) {
        // The content type makes the string parse as HTML rather than plain text.
        super("text/html", html);
        setEditable(false);
        // Not opaque, so the surrounding panel shows through like it does behind a label.
        setOpaque(false);
        setBorder(null);
        // Not focusable, so it stays out of keyboard focus. Links still respond to the mouse.
        setFocusable(false);
        // Use the label font and colour instead of the HTML default serif font.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        JLabel label = new JLabel();
        setFont(label.getFont());
        setForeground(label.getForeground());
        setBackground(UIManager.getColor("Panel.background"));
        addHyperlinkListener(e -> {
            // Only clicks open links, not hovering. getURL is null when the link target cannot
            // form a URL.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                openLink(e);
            }
        });
    }

    private void openLink(HyperlinkEvent e) {
        // Without desktop browse support, browse would throw, so the link is only logged.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            LOGGER.warn("Cannot open link {}: no desktop browser support", e.getURL());
            return;
        }
        try {
            Desktop.getDesktop().browse(e.getURL().toURI());
        } catch (IOException | URISyntaxException ex) {
            // A failure is logged, and the user sees no error.
            LOGGER.warn("Cannot open link {}", e.getURL(), ex);
        }
    }
}
