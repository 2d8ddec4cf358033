/*
 * Turns offline events into user-visible issues or log lines during a backup. A missing writer
 * gives one error. For each offline database, display names come from the input model, falling
 * back to the names in the path. A database the retention policy removes is only logged at info
 * level; any other produces an error naming the database and its server.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.model.ExchangeServerPath;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExchangeOfflineEntityIssueHandlerForBackup implements ExchangeOfflineEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeOfflineEntityIssueHandlerForBackup.class);

    private final StringResource strRes;
    private final ExchangeOfflineRetentionPolicy retentionPolicy;
    private final List<Issue> issues;
    private final ExchangeModel inputModel;

    ExchangeOfflineEntityIssueHandlerForBackup(
            StringResource strRes,
            ExchangeOfflineRetentionPolicy retentionPolicy,
            ExchangeModel inputModel,
            List<Issue> issues) {
        this.strRes = strRes;
        this.retentionPolicy = retentionPolicy;
        this.issues = issues;
        this.inputModel = inputModel;
    }

    @Override
    public void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> databaseFullPaths) {
        // One error whatever the number of databases; the paths are not used.
        issues.add(Issue.error("exchange.vss.writer.is.offline"));
    }

    @Override
    public void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath databaseFullPath) {
        ExchangeMailboxDatabasePath databasePath = databaseFullPath.getDatabasePath();
        ExchangeServerPath serverPath = databasePath.getServerPath();
        // The server may be absent from the input model, for example when the whole server is
        // gone.
        Optional<ExchangeServer> serverOut = inputModel.findForPath(serverPath);
        String serverName;
        String databaseName;
        if (serverOut.isPresent()) {
            ExchangeServer server = serverOut.get();
            serverName = server.getName();
            Optional<ExchangeMailboxDatabase> databaseOut = server.findByPath(databasePath);
            if (databaseOut.isPresent()) {
                // The model's caption is preferred over the raw path name.
                databaseName = databaseOut.get().getCaption();
            } else {
                // The server is known but this database is not, so the name from the path is used.
                databaseName = databasePath.getName();
            }
        } else {
            // Neither is in the model, so both names come from the paths.
            serverName = serverPath.getName();
            databaseName = databasePath.getName();
        }

        // Removed databases produce only a log line, so they never block the backup with an issue.
        if (retentionPolicy.remove(databaseFullPath.getDatabasePath())) {
            LOGGER.info(strRes.format("exchange.offline.mailbox.database.0.on.1.removed.from.backup",
                    databaseName, serverName));
        } else {
            issues.add(Issue.error("exchange.mailbox.database.0.on.1.is.offline",
                    databaseName, serverName));
        }
    }
}
