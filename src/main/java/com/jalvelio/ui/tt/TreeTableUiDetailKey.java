package com.jalvelio.ui.tt;

/**
 * Identifies a detail view type for tree-table entries.
 * <p>
 * Each key carries a {@linkplain #getViewName() view name} that identifies a
 * {@link TreeTableUiDetailView}. Use the predefined constants for standard views:
 * <ul>
 *   <li>{@link #EMPTY_DETAIL_KEY} &mdash; blank placeholder</li>
 *   <li>{@link #COMPACT_DETAIL_KEY} &mdash; compact file table</li>
 *   <li>{@link #FULL_DETAIL_KEY} &mdash; full file table</li>
 * </ul>
 */
public class TreeTableUiDetailKey {

    /** Name of the file-table detail view. */
    public static final String FILE_TABLE_VIEW = "file_table";

    /** Key for an empty / blank detail panel. */
    public static final TreeTableUiDetailKey EMPTY_DETAIL_KEY = new TreeTableUiDetailKey("empty");

    /** Key for the compact detail panel. */
    public static final TreeTableUiDetailKey COMPACT_DETAIL_KEY = new TreeTableUiDetailKey(FILE_TABLE_VIEW);

    /** Key for the full file-table detail panel. */
    public static final TreeTableUiDetailKey FULL_DETAIL_KEY = new TreeTableUiDetailKey(FILE_TABLE_VIEW);

    /**
     * Only the view name chooses the detail view, so COMPACT_DETAIL_KEY and FULL_DETAIL_KEY both
     * select "file_table".
     */
    private final String viewName;
    /**
     * Defaults to false when the one-argument constructor is used.
     */
    private final boolean showPath;

    /**
     * @param viewName name of the detail view to display
     */
    public TreeTableUiDetailKey(String viewName) {
        // Without explicit equals(), keys compare by identity, so callers comparing keys should
        // use the shared constants.
        this(viewName, false);
    }

    /**
     * @param viewName name of the detail view to display
     * @param showPath whether to show the full entry path in the detail panel
     */
    public TreeTableUiDetailKey(String viewName, boolean showPath) {
        this.viewName = viewName;
        this.showPath = showPath;
    }

    /**
     * Returns the name of the detail view for this key.
     *
     * @return view name
     */
    public String getViewName() {
        return viewName;
    }

    /**
     * Returns whether the full entry path should be displayed.
     *
     * @return {@code true} to show the path
     */
    public boolean isShowPath() {
        return showPath;
    }
}
