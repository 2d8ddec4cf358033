/*
 * Converts Exchange transfer DTOs into the UI tree of servers and mailbox databases, and into a
 * selection model. loadSortedServers walks each server and builds a node for each of its mailbox
 * databases, with a tree path made from the server name and database id. It sorts those databases
 * by caption ignoring case and wraps them in a server node that shares the given selection state
 * model. Finally it sorts the servers by tree path. DTO error enums are mapped onto the UI error
 * enums along the way. getBasicSelectionModel reads the stored selection of a transfer model into
 * a layered editor and builds the result.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeMailboxDatabase;
import com.jalvelio.dto.exchange.ExchangeServer;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns transfer DTOs into the UI tree of servers and mailbox databases, sorted for display.
 */
@Component
class ExchangeUiModelIO {

    private final TreePathFactory treePathFactory;
    private final ExchangeTreePathUtil treePathUtil;
    private final ExchangeUiImages uiImages;

    @Autowired
    ExchangeUiModelIO(TreePathFactory treePathFactory, ExchangeTreePathUtil treePathUtil, ExchangeUiImages uiImages) {
        this.treePathFactory = treePathFactory;
        this.treePathUtil = treePathUtil;
        this.uiImages = uiImages;
    }

    /**
     * Servers loaded through this overload carry no offline mode property (restore trees).
     */
    List<ExchangeUiServer> loadSortedServers(ExchangeUiSelectionStateModel stateModel,
                                             Iterable<ExchangeServer> servers,
                                             boolean readOnly) {
        // Passing null as the offline mode property builds each server node without one.
        return loadSortedServers(stateModel, servers, readOnly, null);
    }

    List<ExchangeUiServer> loadSortedServers(ExchangeUiSelectionStateModel stateModel,
                                             Iterable<ExchangeServer> servers,
                                             boolean readOnly,
                                             VssUiOfflineModeProperty.ToSettable offlineModeProperty) {
        List<ExchangeUiServer> list = Lists.newArrayList();
        for (ExchangeServer server : servers) {
            // The server's path depends only on its name, so two DTO servers with the same name
            // get equal paths.
            TreePath path = treePathUtil.getExchangeServerPath(server.getName());
            // The server keeps this list and forget removes from it, so it must be mutable.
            List<ExchangeUiMailboxDatabase> databases = Lists.newArrayList();
            for (ExchangeMailboxDatabase database : server.getMailboxDatabases()) {
                databases.add(loadMailboxDatabase(server, database, stateModel));
            }
            // Case-insensitive order puts "db2", "DB1", "Db3" as DB1, db2, Db3. List.sort is
            // stable, so captions that differ only in case keep their DTO order.
            databases.sort(Comparator.comparing(ExchangeUiMailboxDatabase::getCaption, String.CASE_INSENSITIVE_ORDER));
            list.add(new ExchangeUiServer(path, stateModel, uiImages, databases, readOnly,
                    translateServerError(server.getError()), offlineModeProperty));
        }
        // Ordering uses TreePath's own comparison, so server order follows path order rather than
        // input order.
        list.sort(Comparator.comparing(ExchangeUiServer::getPath));
        return list;
    }

    private ExchangeUiMailboxDatabase loadMailboxDatabase(ExchangeServer server, ExchangeMailboxDatabase database,
                                                          ExchangeUiSelectionStateModel stateModel) {
        // The path uses the database id rather than the caption, so two databases with the same
        // caption still get distinct paths.
        TreePath path = treePathUtil.getExchangeMailboxDatabasePath(server.getName(), database.getId());
        return new ExchangeUiMailboxDatabase(path, database.getCaption(), database.isActive(), stateModel, uiImages,
                translateDatabaseError(database.getError()));
    }

    private Optional<ExchangeUiServer.Error> translateServerError(Optional<ExchangeServer.Error> error) {
        // A null Optional is handled like an empty one and yields no error.
        if (error == null || !error.isPresent()) {
            return Optional.empty();
        }
        switch (error.get()) {
            case OFFLINE:
                return Optional.of(ExchangeUiServer.Error.OFFLINE);
            // Every DTO server error other than OFFLINE becomes UNKNOWN, so an unmapped value
            // still shows as an error.
            default:
                return Optional.of(ExchangeUiServer.Error.UNKNOWN);
        }
    }

    private Optional<ExchangeUiMailboxDatabase.Error> translateDatabaseError(Optional<ExchangeMailboxDatabase.Error> error) {
        if (error == null || !error.isPresent()) {
            return Optional.empty();
        }
        // OFFLINE and BACKUP_FAILED keep their meaning. Every other DTO value becomes UNKNOWN,
        // which the renderer shows with the generic error text.
        switch (error.get()) {
            case OFFLINE:
                return Optional.of(ExchangeUiMailboxDatabase.Error.OFFLINE);
            case BACKUP_FAILED:
                return Optional.of(ExchangeUiMailboxDatabase.Error.BACKUP_FAILED);
            default:
                return Optional.of(ExchangeUiMailboxDatabase.Error.UNKNOWN);
        }
    }

    BasicSelectionModel getBasicSelectionModel(ExchangeTransferModel transferModel) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        // Loading under an empty path places the stored selection at the root of the tree.
        TreePath emptyPath = treePathFactory.create(new String[0]);
        SelectionIO.load(transferModel.getSelectionModel(), emptyPath, editor,
                new Authority[]{Authority.User, Authority.TertiaryFeature});
        // build must follow SelectionIO.load, which fills the editor that the model is built from.
        return editor.build();
    }
}
