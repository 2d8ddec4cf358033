/*
 * Builds the weekly throttle grid, with days as rows and hours as columns, plus a column of day
 * names and a row of hour labels above it. Clicking or dragging over hour cells writes the
 * controller's selected limit into the table model. Hovering publishes a "tipText" property change
 * carrying that slot's time and speed, which outside listeners can show. Enabling or disabling the
 * panel also switches the table, and profiled() uses this to freeze the grid while a profile sets
 * the limits.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.common.StringResource;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.time.DayOfWeek;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Lets the user select time slots for different speed limits. Each cell in the table represents one hour for one week day. Each cell
 * can be assigned with one speed limit.
 */
class ThrottleMapPanel extends JPanel
{
    /**
     * The palette is indexed by limit id minus one, both in ThrottleMapCellRenderer and by the
     * colour swatches.
     */
    static final Color[] LIMIT_COLORS = new Color[] { new Color(186, 51, 48),  // red
                                                      new Color(147, 175, 62), // green
                                                      new Color(29, 70, 163),  // blue
                                                      new Color(133, 44, 100), // purple
                                                      new Color(255, 153, 0),  // orange
                                                      new Color(70, 46, 116)   // violet
    };

    private JTable               table;
    private HourLabels           hourLabels;
    /**
     * Starts as an empty string so that setTipText can call equals without a null check.
     */
    private String               tipText      = "";
    private UiThrottleController controller;

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    ThrottleMapPanel(StringResource strRes, UiThrottleController controller)
    {
        this.controller = controller;

        setLayout(new MigLayout("ins 10 0 10 0, novisualpadding", "[Left]"));
        // This model only gives the table its shape until setModel installs the controller's
        // model.
        table = new TimeTable(new ThrottleMapTableModel(strRes));

        JTableHeader header = table.getTableHeader();
        header.setFocusable(false);

        table.setSurrendersFocusOnKeystroke(true);
        table.setBorder(BorderFactory.createEmptyBorder());
        // With auto-creation on, every setModel call rebuilds the columns, so the renderers below
        // keep applying by column class.
        table.setAutoCreateColumnsFromModel(true);
        // The renderer is chosen by the model's column class: Integer columns get colour cells and
        // DayOfWeek columns get day labels.
        table.setDefaultRenderer(Integer.class, new ThrottleMapCellRenderer());
        table.setDefaultRenderer(DayOfWeek.class, new DayOfWeekCellRenderer(strRes));

        table.getColumnModel().setColumnMargin(1);

        table.setRowHeight(30);
        table.setIntercellSpacing(new Dimension(1, 3));
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        // Matching the panel background hides the default selection highlight, so a selected cell
        // shows only the border drawn by ThrottleMapCellRenderer.
        table.setSelectionBackground(getBackground());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setBackground(getBackground());
        table.setCellSelectionEnabled(true);

        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Painting comes before the tip update so that the tip reports the speed just
                // written.
                handleMouseSelect(e);
                handleMouseMoved(e);
            }
        });

        table.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseDragged(MouseEvent e)
            {
                handleMouseSelect(e);
                handleMouseMoved(e);
            }

            @Override
            public void mouseMoved(MouseEvent e)
            {
                handleMouseMoved(e);
            }
        });

        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseExited(MouseEvent e)
            {
                // Clearing the tip when the pointer leaves stops the last slot's text from
                // lingering.
                setTipText("");
            }
        });

        table.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                int col = table.getSelectedColumn();
                int row = table.getSelectedRow();

                // Keyboard focus with no selection starts at (0, 1), the first hour cell, and
                // skips the day-name column. This gives paintSelectedCell a valid target.
                if (row == -1 && col == -1)
                {
                    table.changeSelection(0, 1, false, false);
                }
            }
        });

        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

        JLabel timeLabel = new JLabel(strRes.getString("ui.throttlemap.time"));
        Font f = (Font) UIManager.get("Label.font");
        timeLabel.setFont(f.deriveFont((float) f.getSize()));
        timeLabel.setFocusable(false);

        add(timeLabel, "gapleft 80px, alignx center, wrap");

        hourLabels = new HourLabels();
        hourLabels.setMinimumSize(new Dimension(20, 12));
        hourLabels.setFocusable(false);
        add(hourLabels, "span, gapleft 77px, growx, wrap");
        add(table, "growx");
    }

    void profiled(boolean on, String tooltip)
    {
        // The grid is editable only when no profile is active; the tooltip explains why it is
        // disabled.
        setEnabled(!on);
        setToolTipText(tooltip);
        table.setToolTipText(tooltip);
    }

    public void setModel(TableModel model)
    {
        table.setModel(model);
    }

    private void handleMouseSelect(MouseEvent e)
    {
        if (!isEnabled())
        {
            return;
        }

        int row = table.rowAtPoint(e.getPoint());
        int column = table.columnAtPoint(e.getPoint());

        // rowAtPoint and columnAtPoint return -1 outside the table, and column 0 holds day names,
        // so only real hour cells are painted.
        if (row >= 0 && row < table.getRowCount() && column >= 1 && column < table.getColumnCount())
        {
            // Selected limits are 0-based but cells are 1-based, so limit 0 is stored as 1 and
            // renders red.
            table.getModel().setValueAt(controller.getSelectedLimit() + 1, row, column);
            table.invalidate();
        }
    }

    private void handleMouseMoved(MouseEvent e)
    {
        if (!isEnabled())
        {
            return;
        }

        int row = table.rowAtPoint(e.getPoint());
        int column = table.columnAtPoint(e.getPoint());

        String text = "";
        if (row >= 0 && row < table.getRowCount() && column >= 1 && column < table.getColumnCount())
        {
            text = formatSlotMessage(row, column);
        }
        setTipText(text);
    }

    private void setTipText(String tipText)
    {
        // Mouse moves within one cell produce the same text, so nothing is fired until the slot
        // changes.
        if (this.tipText.equals(tipText))
        {
            return;
        }
        String oldValue = this.tipText;
        this.tipText = tipText;
        firePropertyChange("tipText", oldValue, tipText);
    }

    private String formatSlotMessage(int row, int col)
    {
        String speed = controller.getSpeed(row, col);
        String time = controller.getTimeString(row, col);

        // HTML lets the receiver show the time range and the speed on two lines.
        return "<html>" + time + "<br>" + speed + "</html>";
    }

    /**
     * Needs a selected cell; the focus listener above ensures one exists after the table gains
     * focus.
     */
    void paintSelectedCell()
    {
        table.getModel().setValueAt(controller.getSelectedLimit() + 1, table.getSelectedRow(), table.getSelectedColumn());
    }
}
