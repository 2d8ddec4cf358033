/*
 * Supplies an SQL model when one can be obtained, otherwise empty.
 */
package com.jalvelio.service.sql;

import com.jalvelio.sql.SqlModel;

import java.util.Optional;

public interface SqlSelectionProvider {

    Optional<SqlModel> getSqlModel();
}
