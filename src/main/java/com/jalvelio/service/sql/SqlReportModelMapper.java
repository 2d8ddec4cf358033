/*
 * Converts the SQL domain tree into report models, recursing from a server to its instances and on
 * to their databases so that each report model carries its children. Each level records its
 * display path, whether an error is present and that error's enum name. Databases also carry
 * offline support, the last online and last successful backups, and a selection report built from
 * the last online backup. Display paths come from SqlPathConverter, a visitor that renders each
 * path type and prefixes it with an SQL segment.
 */
package com.jalvelio.service.sql;

import com.jalvelio.dto.report.SelectionReportModel;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.report.ReportUtils;
import com.jalvelio.service.report.selection.SelectionReportModelGenerator;
import com.jalvelio.sql.Database;
import com.jalvelio.sql.Instance;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlInstancePath;
import com.jalvelio.sql.SqlPath;
import com.jalvelio.sql.SqlServerPath;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class maps domain Server, Instance, and Database models to report models
 */
class SqlReportModelMapper {

    /**
     * Maps each instance, and through it each database, before building the server model, so one
     * call converts the whole subtree.
     */
    ServerReportModel map(final Server server) {
        final List<InstanceReportModel> instances = server.getInstances()
                .stream()
                .map(this::map)
                .collect(Collectors.toList());
        return new ServerReportModel(transformPath(server.getPath()),
                server.getError().isPresent(),
                ReportUtils.getEnumName(server.getError()),
                instances);
    }

    InstanceReportModel map(final Instance instance) {
        final String path = transformPath(instance.getPath());
        final List<DatabaseReportModel> databases = instance.getDatabases()
                .stream()
                .map(this::map)
                .collect(Collectors.toList());
        return new InstanceReportModel(path,
                instance.getError().isPresent(),
                ReportUtils.getEnumName(instance.getError()),
                databases);
    }

    DatabaseReportModel map(final Database database) {
        final String dbPath = transformPath(database.getPath());
        // A new generator is made for each database, and the selection paths are rendered as their
        // Java path strings.
        final SelectionReportModelGenerator selectionReportModelGenerator = new SelectionReportModelGenerator();
        //If there is a last online backup with a selection model pick that, otherwise use an empty one.
        final SelectionReportModel dbSelectionModel = selectionReportModelGenerator.createGenericSelectionReportModel(database.getLastOnlineBackup()
                        .map(Database.OnlineState::getSelectionModel)
                        .orElse(BasicSelectionModel.EMPTY),
                path -> path.toJavaPath().toString());

        return new DatabaseReportModel(dbPath,
                database.getError().isPresent(),
                ReportUtils.getEnumName(database.getError()),
                database.isOfflineSupported(),
                database.getLastOnlineBackup(),
                database.getLastSuccessfulBackup(),
                dbSelectionModel);
    }

    /**
     * A fresh converter per call holds the result of a single visit, so no state carries over
     * between paths.
     */
    private String transformPath(final SqlPath sqlPath) {
        final SqlPathConverter sqlPathConverter = new SqlPathConverter();
        sqlPath.accept(sqlPathConverter);
        return sqlPathConverter.producedPath;
    }

    private static class SqlPathConverter implements SqlPath.Visitor {

        String producedPath;

        @Override
        public void visit(SqlServerPath path) {
            final String serverPath = path.toSelectionPath().toJavaPath().toString();
            producedPath = appendPrefix(serverPath);
        }

        @Override
        public void visit(SqlInstancePath path) {
            final String instancePath;
            // A default instance has no name of its own, so its label is built from the server
            // name; for a server named srv1 with a backslash separator this gives
            // SQL\srv1\<Default Instance> once the prefix is added.
            if (path.isDefault()) {
                instancePath = Joiner.on(File.separatorChar).join(path.getServerPath().getName(), "<Default Instance>");
            } else {
                instancePath = path.getDisplayPath();
            }
            producedPath = appendPrefix(instancePath);
        }

        @Override
        public void visit(SqlDatabasePath path) {
            final String dbPath;
            // Databases under a default instance use the same label with the database name
            // appended as a third segment.
            if (path.getInstancePath().isDefault()) {
                dbPath = Joiner.on(File.separatorChar).join(path.getServerPath().getName(), "<Default Instance>", path.getName());
            } else {
                dbPath = path.getDisplayPath();
            }
            producedPath = appendPrefix(dbPath);
        }

        /**
         * Joins with the platform separator, so the prefix reads SQL/ on Unix-like systems and
         * SQL\ on Windows.
         */
        private String appendPrefix(String path) {
            return Joiner.on(File.separatorChar).join("SQL", path);
        }
    }
}
