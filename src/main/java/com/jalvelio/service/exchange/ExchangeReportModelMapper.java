/*
 * Converts Exchange server and mailbox database objects into report model objects. mapServers maps
 * each server and sends that server's databases through mapDbItr, so each server model nests its
 * database models; input order is kept in every output list.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabaseReportModel;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.model.ExchangeServerReportModel;
import com.jalvelio.service.report.ReportUtils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

class ExchangeReportModelMapper {

    /**
     * The error flag is true exactly when an error is present, and ReportUtils supplies the
     * error's enum name; path, caption, active flag and both backup times are copied as they are.
     */
    private ExchangeMailboxDatabaseReportModel mapDb(ExchangeMailboxDatabase db) {
        return new ExchangeMailboxDatabaseReportModel(db.getPath(), db.getCaption(), db.isActive(), db.getError().isPresent(),
                ReportUtils.getEnumName(db.getError()), db.getLastOnlineBackup(), db.getLastSuccessfulBackup());
    }

    /**
     * Databases are read from the server as it stands at this call, so a server whose database
     * list was filtered beforehand is reported with only the kept ones.
     */
    private ExchangeServerReportModel mapServer(ExchangeServer server) {
        return new ExchangeServerReportModel(server.getPath(), mapDbItr(server.getMailboxDatabases()), server.getError().isPresent(),
                ReportUtils.getEnumName(server.getError()));
    }

    List<ExchangeServerReportModel> mapServers(List<ExchangeServer> servers) {
        return servers.stream().map(this::mapServer).collect(Collectors.toList());
    }

    /**
     * Accepts any Iterable, so both a plain list and a server's database iterable work; the stream
     * is sequential, so iteration order is kept.
     */
    List<ExchangeMailboxDatabaseReportModel> mapDbItr(Iterable<ExchangeMailboxDatabase> mailboxDatabaseIterable) {
        return StreamSupport.stream(mailboxDatabaseIterable.spliterator(), false).map(this::mapDb).collect(Collectors.toList());
    }

}
