/*
 * Loads the SQL model from one fixed directory by opening an editor there, if one exists, and
 * building the model from it. Load failures are logged and reported as an empty result instead of
 * being thrown.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.sql.SqlModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlSelectionProviderImpl implements SqlSelectionProvider {
    private final SqlModelHelper sqlModelHelper;
    private final Path modelDirPath;
    private final StringResource stringResource;
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlSelectionProviderImpl.class);

    SqlSelectionProviderImpl(SqlModelHelper sqlModelHelper,
                             Path modelDirPath,
                             StringResource stringResource) {
        this.sqlModelHelper = sqlModelHelper;
        this.modelDirPath = modelDirPath;
        this.stringResource = stringResource;
    }

    @Override
    public Optional<SqlModel> getSqlModel(){
        try {
            // The result is empty both when no editor exists in the directory and, through the
            // catch below, when loading fails, so callers cannot tell these two cases apart.
            return this.sqlModelHelper.loadEditorIfPresent(this.modelDirPath).map(SqlModelEditor::build);
        } catch (IOException exception) {
            LOGGER.error(stringResource.getString("selection.report.generation.could.not.capture.sql.selection"), exception);
            return Optional.empty();
        }
    }
}
