/*
 * Common type for server and database paths, mapped to selection paths.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.treepath.TreePath;

public interface ExchangePath {

    TreePath toSelectionPath();

    void accept(ExchangePathVisitor visitor);
}
