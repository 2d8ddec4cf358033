/*
 * Presents the model's rows for a tree entry set through the model, switching between three column
 * sets: an empty, a compact and a full set. Each switch replaces the model's columns and refits
 * their widths. Mouse and keyboard input go to the controller: a double click outside the icon
 * column navigates, a left press on the icon column toggles, and a right press opens the context
 * menu. Space, Backspace and Enter toggle, go to the parent or navigate. Subclasses must call init
 * after construction, because the constructor leaves compact and full as the empty set and only
 * init calls the overridable column factories.
 */
package com.jalvelio.ui.tt;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Comparator;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public abstract class TreeTableUiTable<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                       TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                       TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        extends JTable
        implements TreeTableUiSelectionActionMouseAdapter.Table<TableEntry>,
        TreeTableUiToolTipMouseMotionAdapter.Table<TableEntry>,
        TreeTableUiTableNavigateToParentAction.Table<TreeEntry>,
        TreeTableUiTableNavigationHandler.Table<TableEntry>,
        TreeTableUiTableMultiActionAdapter.Table<TableEntry> {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiPreconditions uiPreconditions;
    /**
     * Null until init runs, so recreateColumns called earlier leaves the model untouched.
     */
    private Mode mode;

    /**
     * Until init runs, the compact and full fields also point to this empty array.
     */
    private final TreeTableUiTableColumn[] noneModeColumns;
    private TreeTableUiTableColumn[] compactModeColumns;
    private TreeTableUiTableColumn[] fullModeColumns;

    interface TableModel<TreeEntry> extends
            javax.swing.table.TableModel,
            TreeTableUiTableModelRowSorter.TableModel {
        @Override TreeTableUiTableColumn getColumn(int columnIndex);
        void setEntry(TreeEntry entry);
        void setColumns(TreeTableUiTableColumn[] columns);
    }

    private enum Mode {
        NONE, COMPACT, FULL
    }

    public TreeTableUiTable(StringResource strRes,
                            UiStyles styles,
                            UiImages uiImages,
                            UiPreconditions uiPreconditions,
                            TreeTableUiTableController<BaseEntry, TreeEntry, TableEntry> controller,
                            TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model) {
        super(model);
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.noneModeColumns = this.createNoneColumns();
        this.compactModeColumns = this.noneModeColumns;
        this.fullModeColumns = this.noneModeColumns;

        this.setAutoCreateColumnsFromModel(true);
        this.setShowGrid(false);

        this.setRowHeight(styles.getTableRowHeight());

        this.setToolTipText(strRes.getString("ui.tt.table.tooltip"));
        this.setIntercellSpacing(new Dimension(0, 0));

        // The own mouse listeners are registered first, the original ones are added back after them
        MouseListener[] listeners = this.getMouseListeners();
        // The listeners present at this point are re-added after the table's own handlers, so the
        // toggle handler can consume a press before those listeners receive it.
        for (MouseListener listener : listeners)
            this.removeMouseListener(listener);
        this.addMouseListener(newTableNavigationHandler(controller::navigateTo));
        // A left press on the icon column toggles the selected entries in INCLUDE mode, whereas
        // the Space key below toggles them in ALL mode.
        this.addMouseListener(newTableToggleHandler((x, y, list) -> controller.toggle(list, TreeTableUiToggleMode.INCLUDE)));
        this.addMouseListener(newTablePopupHandler(controller::showTableContextMenu));
        this.addMouseMotionListener(new TreeTableUiToolTipMouseMotionAdapter<>(strRes, controller::getToolTipText));
        for (MouseListener listener : listeners)
            this.addMouseListener(listener);

        this.registerKeyboardAction(
                new TreeTableUiTableMultiActionAdapter<TableEntry>(list -> controller.toggle(list, TreeTableUiToggleMode.ALL)),
                KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), JComponent.WHEN_FOCUSED);
        this.registerKeyboardAction(
                new TreeTableUiTableNavigateToParentAction(controller),
                KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_FOCUSED);
        this.registerKeyboardAction(
                new TreeTableUiTableMultiActionAdapter<TableEntry>(list -> {
                    // Enter navigates only when exactly one row is selected; with none or several
                    // it does nothing.
                    if(list.size() == 1) controller.navigateTo(list.get(0));
                }),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

        this.setRowSorter(new TreeTableUiTableModelRowSorter<>(this.getModel()));

        TableCellRenderer renderer = this.getTableHeader().getDefaultRenderer();
        // The header labels are centered only when the look and feel's default header renderer is
        // a JLabel.
        if(renderer instanceof JLabel)
            ((JLabel)renderer).setHorizontalAlignment(SwingConstants.CENTER);
        this.setToolTipText(strRes.getString("ui.tt.table.tooltip"));
    }

    /**
     * Must run once after construction; it builds both column sets through the overridable
     * factories and starts in full mode.
     */
    protected void init(){
        this.compactModeColumns = this.createCompactColumns();
        this.fullModeColumns = this.createFullColumns();
        TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = this.getModel();
        model.setColumns(this.fullModeColumns);
        this.fitColumns(model);
        this.mode = Mode.FULL;
    }

    @SuppressWarnings("unchecked") @Override
    public TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> getModel() {
        return (TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry>)super.getModel();
    }

    private TreeTableUiTableColumn[] createNoneColumns(){
        return new TreeTableUiTableColumn[0];
    }
    protected TreeTableUiTableColumn[] createCompactColumns(){
        return new TreeTableUiTableColumn[]{
                this.createIconColumn(), this.createNameColumn()
        };
    }
    protected TreeTableUiTableColumn[] createFullColumns(){ return this.createCompactColumns(); }

    /**
     * A column's own renderer wins, and a column without one falls back to JTable's default. The
     * view index is converted first so reordered columns get the right renderer.
     */
    @Override public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {
        TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = this.getModel();
        TreeTableUiTableColumn column = model.getColumn(this.convertColumnIndexToModel(columnIndex));
        TableCellRenderer renderer = column.getCellRenderer();
        if(renderer != null)
            return renderer;
        return super.getCellRenderer(rowIndex, columnIndex);
    }

    /**
     * Clears the entry and shows no columns at all.
     */
    public void setEmptyDataModel() {
        TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = this.getModel();
        model.setColumns(this.noneModeColumns);
        model.setEntry(null);
        this.fitColumns(model);
        this.mode = Mode.NONE;
    }

    /**
     * Columns are swapped before the entry and widths refitted, and the mode is recorded so that
     * recreateColumns knows whether the full set is on screen.
     */
    public void setCompactDataModel(TreeEntry entry) {
        TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = this.getModel();
        model.setColumns(this.compactModeColumns);
        model.setEntry(entry);
        this.fitColumns(model);
        this.mode = Mode.COMPACT;
    }

    public void setFullDataModel(TreeEntry entry) {
        TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = this.getModel();
        model.setColumns(this.fullModeColumns);
        model.setEntry(entry);
        this.fitColumns(model);
        this.mode = Mode.FULL;
    }

    /**
     * Auto-resize is off while preferred widths are written and is restored in the finally block
     * even if a lookup throws. Fixed columns get equal minimum and maximum widths, which pins them
     * to the preferred width.
     */
    private void fitColumns(TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> dataModel) {
        int autoResize = this.getAutoResizeMode();
        try {
            this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            TableColumnModel columnModel = this.getColumnModel();
            for (int i = 0; i < columnModel.getColumnCount(); ++i) {
                TableColumn tableColumn = columnModel.getColumn(i);
                TreeTableUiTableColumn dataColumn = dataModel.getColumn(this.convertColumnIndexToModel(i));
                int width = dataColumn.getPreferredWidth();
                boolean fixed = dataColumn.isFixedWidth();
                tableColumn.setPreferredWidth(width);
                if (fixed) {
                    tableColumn.setMinWidth(width);
                    tableColumn.setMaxWidth(width);
                }
            }
        } finally {
            this.setAutoResizeMode(autoResize);
        }
    }
    /**
     * Sort key: 0 for live entries, and for deleted ones 1 under ASCENDING or -1 under DESCENDING
     * and UNSORTED. In natural Integer order this puts deleted entries after live ones for
     * ascending and before them otherwise.
     */
    private Function<TableEntry, Integer> createDeletionSort(final SortOrder sortOrder){
        return t -> t.isDeleted() //invertion of deletion mark sorting dependent on sort order
                ? (sortOrder == SortOrder.DESCENDING || sortOrder == SortOrder.UNSORTED) ? -1 : 1 : 0;
    }
    /**
     * Orders by the deletion key, then entry type, then path by name, with a full path comparison
     * as the last tie-breaker.
     */
    protected TreeTableUiTableColumn createNameColumn() {
        return new TreeTableUiTableColumn(
                TreeTableUiTableColumn.NAME_ID,
                strRes.getString("ui.table.column.name"),
                false, 300,
                sortOrder -> Comparator.comparing(this.createDeletionSort(sortOrder)).
                        thenComparing(TreeTableUiTableEntry::getTableEntryType).
                        thenComparing(TreeTableUiTableEntry::getPath, TreePath::nameCompareTo).
                        thenComparing(TreeTableUiTableEntry::getPath),
                new TreeTableUiTableColumnNameRenderer<>(this.strRes));
    }

    /**
     * Orders by the deletion key, entry type and image, then falls back to the path.
     */
    protected TreeTableUiTableColumn createIconColumn() {
        return new TreeTableUiTableColumn(
                TreeTableUiTableColumn.ICON_ID,
                strRes.getString("ui.table.column.icon"),
                true, 50,
                sortOrder -> Comparator.comparing(this.createDeletionSort(sortOrder)).
                        thenComparing(TreeTableUiTableEntry::getTableEntryType). //sort by entry type
                        thenComparing(TreeTableUiTableEntry::getImage) .//then by image
                        thenComparing(TreeTableUiTableEntry::getPath),
                new TreeTableUiTableColumnIconRenderer<>(this.uiImages));
    }

    /**
     * Must be called on the UI thread. Only the full set is rebuilt: it replaces the model's
     * columns at once in full mode and otherwise takes effect on the next setFullDataModel.
     */
    protected void recreateColumns(){
        this.uiPreconditions.checkUiThread();
        this.fullModeColumns = this.createFullColumns();
        if(this.mode == Mode.FULL) {
            TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = this.getModel();
            model.setColumns(this.fullModeColumns);
            this.fitColumns(model);
        }
    }

    /**
     * Double left click on any column except the icon column.
     */
    private MouseListener newTableNavigationHandler(TreeTableUiTableNavigationAction<TableEntry> action) {
        return new TreeTableUiTableNavigationHandler<>(
                e -> SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2,
                column -> !column.getId().equals(TreeTableUiTableColumn.ICON_ID),
                action);
    }

    /**
     * Left press on the icon column only; the event is consumed and the table takes focus.
     */
    private MouseListener newTableToggleHandler(TreeTableUiSelectionAction<TableEntry> action) {
        return new TreeTableUiSelectionActionMouseAdapter<>(
                SwingUtilities::isLeftMouseButton, column -> column.getId().equals(TreeTableUiTableColumn.ICON_ID), action, true);
    }

    /**
     * Right press on any column; the event is left unconsumed for the listeners that run after
     * this one.
     */
    private MouseListener newTablePopupHandler(TreeTableUiSelectionAction<TableEntry> action) {
        return new TreeTableUiSelectionActionMouseAdapter<>(
                SwingUtilities::isRightMouseButton, id -> true, action, false);
    }
}
