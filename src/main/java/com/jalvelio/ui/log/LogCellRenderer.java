/*
 * Draws each log line in a list, colouring it by LogLineType and rewriting its text. A line of a
 * recognised type loses everything up to two characters past its first colon; the next eight
 * characters are treated as a timestamp, followed by a localized error or warning label when one
 * applies and then the message, with a leading html tag moved to the front so Swing still renders
 * it as HTML. Lines of no recognised type are shown unchanged in the list's normal colours. One
 * label instance is reused for every row.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.log.LogLineType;
import com.google.common.base.Strings;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LogCellRenderer extends JLabel implements ListCellRenderer<String> {

    /**
     * Lighter variants of the warning and error colours are used for selected rows.
     */
    private final Color warningColour = new Color(230, 150, 0);
    private final Color errorColour = new Color(255, 0, 0);
    private final Color selectionWarningColour = new Color(255, 150, 50);
    private final Color selectionErrorColour = new Color(255,100,100);
    private final StringResource strRes;

    @Autowired
    LogCellRenderer(StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    public java.awt.Component getListCellRendererComponent(
            final JList<? extends String> list,
            final String value,
            final int index,
            final boolean selected,
            final boolean cellHasFocus) {

        // Font, background and opacity are set on every call because the same label paints every
        // row and would otherwise keep the previous row's state.
        setFont(list.getFont());
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        setOpaque(true);

        // Null or empty lines return with only font and background set.
        if(Strings.isNullOrEmpty(value))
            return this;

        LogLineType lineType = LogLineType.lineTypeOf(value);
        String textToDisplay;
        // No recognised type means the raw line is shown with the list's normal selection colours.
        if (lineType == null) {
            textToDisplay = value;
            setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        } else if (lineType == LogLineType.ERROR) {
            // display timestamp and text with the error label inserted
            textToDisplay =
                    moveHtmlTagIfPresentAndInsertAfterTimestamp(value.substring(value.indexOf(":") + 2),
                            strRes.getString("ui.log.error"));
            setForeground(selected ? selectionErrorColour : errorColour);
            // WARNING
        } else if (lineType == LogLineType.WARNING) {
            // display timestamp and text with the warning label inserted
            textToDisplay =
                    moveHtmlTagIfPresentAndInsertAfterTimestamp(value.substring(value.indexOf(":") + 2),
                            strRes.getString("ui.log.warning"));
            setForeground(selected ? selectionWarningColour : warningColour);
            // any other type
        } else {
            // display timestamp and text without a label
            textToDisplay =
                    moveHtmlTagIfPresentAndInsertAfterTimestamp(value.substring(value.indexOf(":") + 2), "");
            // Other recognised types get the timestamp rewrite but an empty label, so only one
            // space separates timestamp and message.
            setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        }
        setText(textToDisplay);

        return this;
    }

    /**
     * Needs at least nine characters or substring throws. For "12:00:00 disk full" and label L the
     * result is "12:00:00 L disk full"; for "12:00:00 <html>disk <b>full</b>" it is
     * "<html>12:00:00 L disk <b>full</b>".
     */
    private String moveHtmlTagIfPresentAndInsertAfterTimestamp(String text, String insertText) {
        String timestampText = text.substring(0, 8);
        String messageText = text.substring(9);
        if (messageText.startsWith("<html>")) {
            // move html at the beginning
            return "<html>" + timestampText + " " + insertText + (insertText.isEmpty() ? "" : " ")
                    + messageText.substring(6);
        }
        // timestamp + insertText + text
        return timestampText + " " + insertText + (insertText.isEmpty() ? "" : " ") + messageText;
    }

}
