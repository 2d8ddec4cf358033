/*
 * Declares the SQL model operations the editor factory and editors rely on: building and
 * deep-copying models, storing them or their JSON bytes, and loading editors from a config
 * directory with host renaming. It also filters a backup model by selection. All of this extends
 * SqlModelIO's save and load conversions.
 */
package com.jalvelio.service.sql;

import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public interface SqlModelHelper extends SqlModelIO {
	SqlModel createModel(List<Server> servers, BasicSelectionModel selectionModel);

	List<Server> copy(Iterable<Server> servers);

	void store(SqlModel model, Path modelPath) throws IOException;

	byte[] toBytes(SqlModel model) throws IOException;

	SqlModelEditor loadEditorAndRenameHost(Path modelPathDir) throws IOException;

	Optional<SqlModelEditor> loadEditorIfPresent(Path modelPathDir) throws IOException;

	SqlModelEditor getRenamedSqlModelEditor(SqlTransferModel transferModel);

	SqlModel loadAndFilter(SqlBackupModel backupModel, SelectionModel selectionModel);

	SqlModelEditor createEmptyEditor();
}
