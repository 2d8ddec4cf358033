package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tt.TreeTableUiTable;
import com.jalvelio.ui.tt.TreeTableUiTableColumn;
import com.jalvelio.ui.tt.TreeTableUiTableColumnDateRenderer;
import com.jalvelio.ui.tt.TreeTableUiTableColumnSizeRenderer;
import com.jalvelio.ui.tt.TreeTableUiTableEntry;
import com.jalvelio.ui.tt.TreeTableUiTableModel;
import com.jalvelio.ui.tt.TreeTableUiView;

import java.awt.Component;
import java.util.Comparator;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;

class FilesUiTable extends TreeTableUiTable<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> {
    private final StringResource strRes;
    private final DateAccessedVisibleProperty dateAccessedColumnVisibleProperty;
    private final StateColumnVisibleProperty stateColumnVisibleProperty;

    FilesUiTable(StringResource strRes,
                 UiStyles styles,
                 UiImages uiImages,
                 UiPreconditions uiPreconditions,
                 DateAccessedVisibleProperty dateAccessedColumnVisibleProperty,
                 StateColumnVisibleProperty stateColumnVisibleProperty,
                 FilesUiTableController<? extends TreeTableUiView> controller) {
        super(strRes, styles, uiImages, uiPreconditions, controller,
                new TreeTableUiTableModel<>(FilesUiTableEntry.class));

        this.strRes = strRes;
        // A controller without state column support gets the unsupported property, so the full
        // column set never contains the state column for it.
        this.stateColumnVisibleProperty = controller.isStateColumnSupported()
                ? stateColumnVisibleProperty
                : StateColumnVisibleProperty.unsupported();
        this.dateAccessedColumnVisibleProperty = controller.isLastAccessTimeSupported()
                ? dateAccessedColumnVisibleProperty
                : DateAccessedVisibleProperty.unsupported();

        // Both listeners rebuild the whole column set rather than adding or removing one column,
        // so createFullColumns is the single place that decides the layout.
        stateColumnVisibleProperty.addChangeListener(this::handleStateVisibleChangeEvent);
        dateAccessedColumnVisibleProperty.addChangeListener(this::handleDateAccessedVisibleChangeEvent);

        setToolTipText(strRes.getString("ui.files.table.tooltip"));
    }

    @Override
    protected void init() {
        super.init();
    }

    private void handleStateVisibleChangeEvent(ChangeEvent event) {
        recreateColumns();
    }

    private void handleDateAccessedVisibleChangeEvent(ChangeEvent event) {
        recreateColumns();
    }

    @Override
    protected TreeTableUiTableColumn[] createCompactColumns() {
        return new TreeTableUiTableColumn[] {
                super.createIconColumn(),
                super.createNameColumn(),
                createTypeColumn()
        };
    }

    /**
     * Covers all four combinations of the two properties. Icon, name, size, date modified and type
     * are always present. Date accessed goes after date modified and state goes last. For example,
     * date accessed on and state off gives six columns.
     */
    @Override
    protected TreeTableUiTableColumn[] createFullColumns() {
        if (dateAccessedColumnVisibleProperty.isOn()) {
            if (stateColumnVisibleProperty.isOn()) {
                return new TreeTableUiTableColumn[]{
                        super.createIconColumn(),
                        super.createNameColumn(),
                        createSizeColumn(),
                        createDateModifiedColumn(),
                        createDateAccessedColumn(),
                        createTypeColumn(),
                        createStateColumn()
                };
            }
            return new TreeTableUiTableColumn[]{
                    super.createIconColumn(),
                    super.createNameColumn(),
                    createSizeColumn(),
                    createDateModifiedColumn(),
                    createDateAccessedColumn(),
                    createTypeColumn()
            };
        }
        if (stateColumnVisibleProperty.isOn()) {
            return new TreeTableUiTableColumn[]{
                    super.createIconColumn(),
                    super.createNameColumn(),
                    createSizeColumn(),
                    createDateModifiedColumn(),
                    createTypeColumn(),
                    createStateColumn()
            };
        }
        return new TreeTableUiTableColumn[]{
                super.createIconColumn(),
                super.createNameColumn(),
                createSizeColumn(),
                createDateModifiedColumn(),
                createTypeColumn()
        };
    }

    /**
     * Sort key that pulls deleted entries away from the rest. For ASCENDING, a deleted entry gets
     * 1 and a live one 0, so deleted entries sort after live ones. For DESCENDING or UNSORTED the
     * deleted key becomes -1, so the sign is the opposite of the ascending case.
     */
    private Function<FilesUiTableEntry, Integer> createDeletionSort(SortOrder sortOrder) {
        return t -> {
            if (t.getTableEntryType() == TreeTableUiTableEntry.TableEntryType.DELETED) {
                return sortOrder == SortOrder.DESCENDING || sortOrder == SortOrder.UNSORTED
                        ? -1
                        : 1;
            } else {
                return 0;
            }
        };
    }

    private FilesUiTableColumn createDateModifiedColumn() {
        return createDateColumn(FilesUiTableColumn.DATE_MODIFIED_ID,
                "ui.table.column.date.modified",
                FilesUiTableEntry::getLastModified);
    }

    private FilesUiTableColumn createDateAccessedColumn() {
        return createDateColumn(FilesUiTableColumn.DATE_ACCESSED_ID,
                "ui.table.column.date.accessed",
                FilesUiTableEntry::getLastAccessed);
    }

    /**
     * The column is not fixed width and asks for 100 pixels. Entries without a date compare as
     * Long.MAX_VALUE, so among entries of the same deletion group and type they come after every
     * dated entry in ascending order. The date renderer reads the value with the same function
     * used for sorting.
     */
    private FilesUiTableColumn createDateColumn(UUID id,
                                              String key,
                                              Function<FilesUiTableEntry, OptionalLong> valueFunction) {
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalTextPosition(SwingConstants.RIGHT);
        renderer.setHorizontalAlignment(SwingConstants.CENTER);

        return new FilesUiTableColumn(
                id,
                strRes.getString(key),
                false,
                100,
                sortOrder -> Comparator.comparing(createDeletionSort(sortOrder))
                        .thenComparing(TreeTableUiTableEntry::getTableEntryType)
                        .thenComparing(e -> valueFunction.apply(e).orElse(Long.MAX_VALUE))
                        .thenComparing(TreeTableUiTableEntry::getPath),
                new TreeTableUiTableColumnDateRenderer<>(valueFunction)
        );
    }

    /**
     * Sorts by the localized type text, so the order follows what the cell shows in the current
     * language.
     */
    private FilesUiTableColumn createTypeColumn() {
        return new FilesUiTableColumn(
                FilesUiTableColumn.TYPE_ID,
                strRes.getString("ui.table.column.type"),
                false,
                100,
                sortOrder ->
                        Comparator.comparing(createDeletionSort(sortOrder))
                                .thenComparing(TreeTableUiTableEntry::getTableEntryType)
                                .thenComparing(entry -> entry.getTypeInfo().toText(strRes))
                                .thenComparing(TreeTableUiTableEntry::getPath),
                new TypeRenderer(strRes));
    }

    /**
     * Uses the same chain as the type column, but on the localized state text, which StateRenderer
     * also displays.
     */
    private FilesUiTableColumn createStateColumn() {
        return new FilesUiTableColumn(
                FilesUiTableColumn.STATE_ID,
                strRes.getString("ui.table.column.state"),
                false,
                100,
                sortOrder ->
                        Comparator.comparing(createDeletionSort(sortOrder))
                                .thenComparing(TreeTableUiTableEntry::getTableEntryType)
                                .thenComparing(entry -> entry.getStateInfo().toText(strRes))
                                .thenComparing(TreeTableUiTableEntry::getPath),
                new StateRenderer(strRes));
    }

    /**
     * A missing size sorts as 0, so sizeless entries sit together with empty ones of the same
     * deletion group and type.
     */
    private FilesUiTableColumn createSizeColumn() {
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalTextPosition(SwingConstants.RIGHT);
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);

        return new FilesUiTableColumn(
                FilesUiTableColumn.SIZE_ID,
                strRes.getString("ui.table.column.size"),
                false,
                100,
                sortOrder -> Comparator.comparing(createDeletionSort(sortOrder))
                        .thenComparing(TreeTableUiTableEntry::getTableEntryType)
                        .thenComparing(e -> e.getSize().orElse(0L))
                        .thenComparing(TreeTableUiTableEntry::getPath),
                new TreeTableUiTableColumnSizeRenderer<>(FilesUiTableEntry::getSize)
        );
    }

    /**
     * The table model hands the entry itself as the cell value. This renderer casts it, shows the
     * localized type text through the default label rendering, and sets the entry's foreground
     * color for the selected or unselected state. Any other value type fails with a
     * ClassCastException.
     */
    private static class TypeRenderer extends DefaultTableCellRenderer {
        private final StringResource strRes;

        TypeRenderer(StringResource strRes) {
            this.strRes = strRes;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean selected, boolean hasFocus,
                                                       int row,
                                                       int column) {
            FilesUiTableEntry entry = (FilesUiTableEntry)value;
            String text = entry.getTypeInfo().toText(strRes);
            Component component = super.getTableCellRendererComponent(table, text, selected, hasFocus, row, column);
            component.setForeground(entry.getForegroundColor(selected));
            return component;
        }
    }

    /**
     * Works the same way as TypeRenderer but shows the entry's localized state text. It uses the
     * same entry-supplied foreground color.
     */
    private static class StateRenderer extends DefaultTableCellRenderer {
        private final StringResource strRes;

        StateRenderer(StringResource strRes) {
            this.strRes = strRes;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean selected, boolean hasFocus,
                                                       int row,
                                                       int column) {
            FilesUiTableEntry entry = (FilesUiTableEntry)value;
            String text = entry.getStateInfo().toText(strRes);
            Component component = super.getTableCellRendererComponent(table, text, selected, hasFocus, row, column);
            component.setForeground(entry.getForegroundColor(selected));
            return component;
        }
    }
}
