/*
 * Adds to the tree table's child requests a call that fetches the Node at a tree path, optionally
 * capped by a maximum result count.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.files.Node;
import com.jalvelio.ui.tt.TreeTableUiChildrenRequester;

import java.util.OptionalInt;

/**
 * Common interface for retrieving files-related information.
 */
interface FilesUiFilesRequester extends TreeTableUiChildrenRequester {
    Node request(OptionalInt maxResults, TreePath path);
}
