/*
 * Draws each entry of a list of Log objects as a label. Dated log types show the date taken from
 * the file name, reformatted for display; other types show the lowercased file name. The text
 * colour follows the log type. The date pattern is read from the string resources once, in the
 * constructor, and reused for every cell. Every render also sets a tooltip built from the
 * localized type title, the file name and the formatted size.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogType;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.springframework.stereotype.Component;

@Component
class LogFileListCellRenderer extends DefaultListCellRenderer {

    private final StringResource strRes;
    private final ByteSizeFormatter byteSizeFormatter;
    private SimpleDateFormat displayFormat;

    LogFileListCellRenderer(StringResource strRes, ByteSizeFormatter byteSizeFormatter) {
        this.strRes = strRes;
        this.byteSizeFormatter = byteSizeFormatter;
        // The pattern comes from a resource key, so the displayed date layout follows the resource
        // bundle rather than code.
        displayFormat = new SimpleDateFormat(strRes.getString("backup.date.string.format"));
    }

    /**
     * UNKNOWN and any type not listed fall to the default red, the same colour used when a dated
     * name cannot be parsed.
     */
    private Color getLogColor(LogType logType) {
        switch (logType) {
            case BACKUP:
                return Color.blue;
            case RESTORE:
                return LogPanel.DARK_GREEN;
            case ROLLUP:
                return Color.GRAY;
            case SCAN_ANALYSIS:
                return Color.GRAY;
            case ARCHIVE:
                return Color.GRAY;
            case SERVICE:
                return Color.LIGHT_GRAY;
            case UI:
                return Color.LIGHT_GRAY;
            case UI_ACCESS:
                return Color.LIGHT_GRAY;
            case UPDATE:
                return Color.LIGHT_GRAY;
            case INSTALL:
                return Color.LIGHT_GRAY;
            case IMPORT:
                return Color.MAGENTA;
            default:
                return Color.red;
        }
    }

    @Override
    public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The list must hold Log values; anything else throws ClassCastException here, outside the
        // try below. Lowercasing happens first, so parseDate always receives the lowercased name.
        Log log = (Log) value;
        String fileName = log.getFull().getName().toLowerCase();
        // Any exception while parsing or formatting, such as a name that does not fit the type's
        // date layout, falls back to the plain lowercased name in red.
        try {
            if (log.getType().isDated()) {
                setText(displayFormat.format(Date.from(log.getType().parseDate(fileName))));
            } else {
                setText(fileName);
            }
            setForeground(getLogColor(log.getType()));
        } catch (Exception e) {
            setText(fileName);
            setForeground(Color.red);
        }
        // The superclass renderer method is not called, so icon, font and colours are all set here
        // on each call; this single component is reused for every cell and would otherwise keep
        // the previous cell's values.
        setIcon(null);

        setFont(list.getFont());

        // Selection colours replace the type colour chosen above, so a selected row does not show
        // its log type colour.
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
        }
		// The tooltip uses the original-case file name, unlike the cell text.
		setToolTipText(strRes.format(strRes.getString("ui.log.tooltip"), getLogTitle(log), log.getFull().getName(), byteSizeFormatter.format(log.getFull().getSize())));
        return this;
    }

    /**
     * Gives the localized type name for the tooltip with the same case split as getLogColor;
     * unmatched types get the unknown title.
     */
    private String getLogTitle(Log log) {
        switch (log.getType()) {
            case BACKUP:
                return strRes.getString("ui.log.type.backup");
            case RESTORE:
                return strRes.getString("ui.log.type.restore");
            case ROLLUP:
                return strRes.getString("ui.log.type.rollup");
            case SCAN_ANALYSIS:
                return strRes.getString("ui.log.type.scan.analysis");
            case ARCHIVE:
                return strRes.getString("ui.log.type.archive");
            case SERVICE:
                return strRes.getString("ui.log.type.service");
            case UI:
                return strRes.getString("ui.log.type.ui");
            case UI_ACCESS:
                return strRes.getString("ui.log.type.ui.access");
            case UPDATE:
                return strRes.getString("ui.log.type.update");
            case INSTALL:
                return strRes.getString("ui.log.type.install");
            case IMPORT:
                return strRes.getString("ui.log.type.import");
            default:
                return strRes.getString("ui.log.type.unknown");
        }
    }
}
