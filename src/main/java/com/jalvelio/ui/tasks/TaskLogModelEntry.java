/*
 * Wraps a task log entry so a Swing JList can show it. toString formats the message through a
 * string resource according to its level. The nested renderer colours the text by level and
 * selection and shows it as HTML. The renderer reuses one JLabel for every cell, and its height
 * getters report that label's current size, which TaskLogViewerBuilder reads to size its scroll
 * pane.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * An object to wrap a task log entry and provide an associated
 * {@link ListCellRenderer}.
 */
public class TaskLogModelEntry {
    private final StringResource stringResource;
    private final TaskLogEntry taskLogEntry;

    public TaskLogModelEntry(final StringResource stringResource, final TaskLogEntry taskLogEntry) {
        this.stringResource = stringResource;
        this.taskLogEntry = taskLogEntry;
    }

    @Override
    public String toString() {
        // An empty message gives an empty string instead of a formatted one, and the renderer
        // relies on that to skip colouring and HTML for such entries.
        if (!taskLogEntry.getMessage().isEmpty()) {
            switch (taskLogEntry.getLevel()) {
            case WARN :
                return stringResource.format("ui.task.log.warning.0", taskLogEntry.getMessage());
            case ERROR :
                return stringResource.format("ui.task.log.error.0", taskLogEntry.getMessage());
            // Any level other than WARN and ERROR uses the info format.
            default :
                return stringResource.format("ui.task.log.info.0", taskLogEntry.getMessage());
            }
        }
        return "";
    }

    public TaskLogLevel getLevel() {
        return taskLogEntry.getLevel();
    }

    public static class CellRenderer implements ListCellRenderer<TaskLogModelEntry> {
        /**
         * One label is reused for every cell, so each call resets font, background and text before
         * returning it.
         */
        private final JLabel component = new JLabel();
        private final Color selectionBackgroundColour = new Color(51, 51, 51);
        private final Color warningColour = new Color(230, 150, 000);
        private final Color errorColour = new Color(255, 000, 000);
        private final Color selectionWarningColour = new Color(255, 200, 50);
        private final Color selectionErrorColour = new Color(255, 100, 100);

        @Override
        public Component getListCellRendererComponent(final JList<? extends TaskLogModelEntry> list,
                final TaskLogModelEntry value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            component.setFont(list.getFont());
            component.setBackground(isSelected ? selectionBackgroundColour : list.getBackground());
            component.setOpaque(true);
            component.setText(value.toString());
            // Plain text was set above; for non-empty entries updateComponent replaces it with the
            // HTML form.
            if (!value.toString().isEmpty()) {
                switch (value.getLevel()) {
                case WARN :
                    updateComponent(value, selectionWarningColour, warningColour, isSelected);
                    break;
                case ERROR :
                    updateComponent(value, selectionErrorColour, errorColour, isSelected);
                    break;
                default :
                    // Other levels use the list's own foreground colours rather than the fixed
                    // ones above.
                    updateComponent(value, list.getSelectionForeground(), list.getForeground(), isSelected);
                    break;
                }
            }
            return component;
        }

        /**
         * Since the label is shared, this reflects the last rendered cell, or an empty label
         * before any rendering.
         */
        public int getPreferredCellHeight() {
            return component.getPreferredSize().height;
        }

        public int getMinimumCellHeight() {
            return component.getMinimumSize().height;
        }

        public int getFontHeight() {
            return component.getFont().getSize();
        }

        /**
         * Angle brackets are escaped so message text is not taken as HTML. Newlines become line
         * breaks, which an HTML JLabel renders. For example, "a<b\nc" becomes
         * "<html>a&lt;b<br/>c</html>".
         */
        private static String getMarkupFor(final String value) {
            return "<html>" + value.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>") + "</html>";
        }

        /**
         * The parameter named errorColour receives the selection colour for every level, not only
         * errors; colour is used when the row is not selected.
         */
        private void updateComponent(final TaskLogModelEntry value, final Color errorColour, final Color colour,
                final boolean isSelected) {
            component.setForeground(isSelected ? errorColour : colour);
            component.setText(getMarkupFor(value.toString()));
        }
    }
}
