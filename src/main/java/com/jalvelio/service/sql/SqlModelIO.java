/*
 * Converts between the domain SqlModel and its serializable SqlTransferModel form, in both
 * directions.
 */
package com.jalvelio.service.sql;

import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.sql.SqlModel;

public interface SqlModelIO {
	SqlTransferModel save(SqlModel sqlModel, boolean defaultIncluded);

	SqlModel load(SqlTransferModel transferModel);

	SqlModel load(SqlBackupModel backupModel);
}
