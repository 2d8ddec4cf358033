package com.jalvelio.ui.tt;

import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.UUID;
import java.util.function.Function;

import javax.swing.SortOrder;
import javax.swing.table.TableCellRenderer;

/**
 * Describes one column of the tree-table's table: its identity, header, width, how it sorts for a
 * given sort order and how its cells are drawn. The cell value of every column is the row entry.
 */
public class TreeTableUiTableColumn {

    /** Identifier of the icon (selection state) column. */
    public static final UUID ICON_ID = UUID.fromString("0b6f3a52-3f0e-4d67-9f2c-6c1f3e1b5a01");
    /** Identifier of the name column. */
    public static final UUID NAME_ID = UUID.fromString("7d2c9e14-5b8a-4c3f-a1e6-2f4d8b9c0e12");

    /**
     * The id, not the position, identifies the icon and name columns, so reordering columns does
     * not change click handling.
     */
    private final UUID id;
    private final String name;
    private final boolean fixedWidth;
    private final int preferredWidth;
    private final Function<SortOrder, Comparator<?>> comparatorFunction;
    private final TableCellRenderer cellRenderer;

    public TreeTableUiTableColumn(UUID id,
                                  String name,
                                  boolean fixedWidth,
                                  int preferredWidth,
                                  Function<SortOrder, Comparator<?>> comparatorFunction,
                                  TableCellRenderer cellRenderer) {
        // Id and comparator function are required and throw NullPointerException here. Name and
        // renderer may be null; width is not checked.
        this.id = Preconditions.checkNotNull(id);
        this.name = name;
        this.fixedWidth = fixedWidth;
        this.preferredWidth = preferredWidth;
        this.comparatorFunction = Preconditions.checkNotNull(comparatorFunction);
        this.cellRenderer = cellRenderer;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isFixedWidth() {
        return fixedWidth;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    /**
     * Returns the renderer of the cells, or {@code null} to use the table's default one.
     */
    public TableCellRenderer getCellRenderer() {
        return cellRenderer;
    }

    /**
     * Returns the comparator of the row entries for the given sort order; some columns keep
     * deleted entries last whatever the direction, so the comparator depends on it.
     */
    public Comparator<?> getComparator(SortOrder sortOrder) {
        return comparatorFunction.apply(sortOrder);
    }
}
