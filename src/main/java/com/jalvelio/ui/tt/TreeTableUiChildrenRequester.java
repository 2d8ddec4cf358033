package com.jalvelio.ui.tt;

/**
 * Read-only check for the data source behind a children requester.
 */
public interface TreeTableUiChildrenRequester {

    /**
     * Returns whether the underlying data source is read-only.
     *
     * @return {@code true} if the source does not allow modification
     */
    boolean isReadOnly();
}
