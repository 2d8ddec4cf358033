/*
 * Works out which selected Exchange databases are offline and reports them to a handler. calculate
 * turns selected tree paths under the writer root into database full paths. If the writer is
 * absent from the live tree, the whole set is passed once to offlineWriter. Otherwise each
 * database that no online server from vssToolkit lists is passed to offlineMailboxDatabase.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ExchangeOfflineEntityCalculator {
    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;

    ExchangeOfflineEntityCalculator(ExchangePathSupport pathSupport, ExchangeVssToolkit vssToolkit) {
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
    }

    public void calculate(VssTreeModel vssTreeModel, Set<TreePath> selectedComponents, ExchangeOfflineEntityHandler exchangeOfflineEntityHandler) {
        UUID writerClassId = ExchangeVssToolkit.WRITER_CLASS_ID;
        Optional<VssTreeWriterModel> writerResult = vssTreeModel.findWriterById(writerClassId);

        // Keeps paths whose root name starts with the writer class id string. Paths deeper than a
        // database resolve to empty and are dropped, and the set removes duplicates.
        Set<ExchangeMailboxDatabaseFullPath> databaseFullPathSet =
                selectedComponents.stream()
                        .filter(c -> c.getRoot().getName().startsWith(writerClassId.toString()))
                        .map(pathSupport::getMailboxDatabaseFullPath).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());

        if (!writerResult.isPresent()) {
            // An empty selection produces no callback even when the writer is missing.
            if (!databaseFullPathSet.isEmpty())
                exchangeOfflineEntityHandler.offlineWriter(databaseFullPathSet);
            return;
        }

        List<ExchangeServer> onlineServers = vssToolkit.getServers(vssTreeModel);

        // Matching uses only the database path, not the active flag. A passive selection therefore
        // counts as online when any server lists that database.
        databaseFullPathSet.stream()
        .filter(databaseFullPath -> !isMailboxDatabaseFound(onlineServers, databaseFullPath.getDatabasePath()))
        .forEach(exchangeOfflineEntityHandler::offlineMailboxDatabase);
    }

    private boolean isMailboxDatabaseFound(List<ExchangeServer> onlineServers,
                                           ExchangeMailboxDatabasePath selectedPath) {
        // Linear scan over all servers and their databases that stops at the first equal path.
        for (ExchangeServer onlineServer : onlineServers) {
            for (ExchangeMailboxDatabase onlineDatabase : onlineServer.getMailboxDatabases()) {
                if (!onlineDatabase.getPath().equals(selectedPath))
                    continue;
                return true;
            }
        }
        return false;
    }


}
