/*
 * Converts between the serialized Exchange transfer types in com.jalvelio.dto.exchange and the
 * in-memory Exchange model types, in both directions. On load, the stored selection goes into the
 * User layer, and when the backup is default-included the selection root is also included in the
 * TertiaryFeature layer. Each server becomes a server path with its databases beneath it, keeping
 * each database's online-backup selection and last-success date. On save, the inverse runs:
 * servers and databases are named by the last element of their paths, and the selection is written
 * with the authorities chosen by getAuthorities. Error enums are mapped by switches that throw
 * IllegalStateException for any value they do not handle.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeServer;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServerPath;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Loads and saves {@link ExchangeModel}s.
 */
public class ExchangeModelIO {

    private final TreePathFactory treePathFactory = new TreePathFactory(false);
    /**
     * Field initializers run in declaration order, so treePathFactory must stay declared above
     * this line or path support would receive null.
     */
    private final ExchangePathSupport pathSupport = new ExchangePathSupport(treePathFactory);

    /**
     * Returns an {@link ExchangeModel} loaded from the given input model.
     *
     * @param backupModel
     *            not null
     * @return not null
     */
    public ExchangeModel load(ExchangeBackupModel backupModel) {
        ExchangeTransferModel transferModel = backupModel.getTransferModel();
        BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();
        // Only the User authority is read from the stored selection; the TertiaryFeature layer is
        // rebuilt from the flag below.
        SelectionIO.load(transferModel.getSelectionModel(), treePathFactory.create(), selectionModelEditor, new Authority[] {
                Authority.User
        });

        if (backupModel.isDefaultIncluded()) {
            // Default inclusion marks the whole Exchange selection root in the TertiaryFeature
            // layer.
            selectionModelEditor.getLayerEditor(Authority.TertiaryFeature).includeNode(pathSupport.getSelectionRoot());
        }

        return new ExchangeModel(transferModel.getHostName(), load(transferModel.getServers()), selectionModelEditor.build());
    }

    /**
     * Converts the given {@link ExchangeServer}s to {@link com.jalvelio.exchange.model.ExchangeServer}s.
     *
     * @param servers
     *            not null
     * @return not null
     */
    public List<com.jalvelio.exchange.model.ExchangeServer> load(Iterable<ExchangeServer> servers) {
        // Expected size 1 is only a presizing hint; any number of servers is accepted.
        List<com.jalvelio.exchange.model.ExchangeServer> list = Lists.newArrayListWithExpectedSize(1);
        for (ExchangeServer server : servers) {
            list.add(load(server));
        }
        return list;
    }

    private com.jalvelio.exchange.model.ExchangeServer load(ExchangeServer server) {
        ExchangeServerPath serverPath = pathSupport.getServerPath(server.getName());
        List<ExchangeMailboxDatabase> list = Lists.newArrayListWithCapacity(server.getMailboxDatabases().size());
        // Each database is mapped against its server's path, so its path is the server path plus
        // the database id.
        list.addAll(server.getMailboxDatabases().stream().map(database -> load(serverPath, database)).collect(Collectors.toList()));

        // An absent error stays absent; a present one goes through the enum mapping below.
        return new com.jalvelio.exchange.model.ExchangeServer(serverPath, list, server.getError().map(this::load));
    }

    private com.jalvelio.exchange.model.ExchangeServer.Error load(ExchangeServer.Error error) {
        switch (error) {
        case OFFLINE:
            return com.jalvelio.exchange.model.ExchangeServer.Error.OFFLINE;
        default:
            // Reached for any DTO server error value other than OFFLINE.
            throw new IllegalStateException("unknown exchange server error: " + error);
        }
    }

    private ExchangeMailboxDatabase load(ExchangeServerPath serverPath,
            com.jalvelio.dto.exchange.ExchangeMailboxDatabase database) {
        ExchangeMailboxDatabasePath databasePath = serverPath.append(database.getId());

        // When an online backup exists, its selection is reloaded into the User layer of a new
        // editor, and its date is copied.
        Optional<ExchangeMailboxDatabase.OnlineState> onlineState = database.getLastOnlineBackup().map(b -> {
            BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
            SelectionIO.load(b.getSelectionModel(), treePathFactory.create(), editor, new Authority[] {
                    Authority.User
            });
            return new ExchangeMailboxDatabase.OnlineState(b.getDate(), editor.build());
        });

        // Only the date of the last successful backup is kept.
        Optional<Instant> successState = database.getLastSuccessfulBackup()
                .map(com.jalvelio.dto.exchange.ExchangeMailboxDatabase.SuccessState::getDate);

        // This model constructor takes isActive before caption, while the DTO constructor in save
        // takes caption first.
        return new ExchangeMailboxDatabase(databasePath, database.isActive(), database.getCaption(),
                database.getError().map(this::load), onlineState, successState);
    }

    private ExchangeMailboxDatabase.Error load(com.jalvelio.dto.exchange.ExchangeMailboxDatabase.Error error) {
        switch (error) {
        case OFFLINE:
            return ExchangeMailboxDatabase.Error.OFFLINE;
        case BACKUP_FAILED:
            return ExchangeMailboxDatabase.Error.BACKUP_FAILED;
        default:
            throw new IllegalStateException("unknown exchange mailbox database error: " + error);
        }
    }

    private Authority[] getAuthorities(boolean defaultIncluded) {
        // When default-included, both layers are saved; otherwise only the User layer is saved.
        return defaultIncluded ? new Authority[] {
                Authority.TertiaryFeature, Authority.User
        } : new Authority[] {
                Authority.User
        };
    }

    public ExchangeTransferModel save(ExchangeModel exchangeModel, boolean defaultIncluded) {
        // Produces the host name, the converted servers and the saved selection, which is the
        // inverse of load(ExchangeBackupModel).
        return new ExchangeTransferModel(exchangeModel.getHostName(), save(exchangeModel.getServers()),
                SelectionIO.save(exchangeModel.getSelectionModel(), getAuthorities(defaultIncluded)));
    }

    /**
     * Converts the given {@link com.jalvelio.exchange.model.ExchangeServer}s to {@link ExchangeServer}s.
     *
     * @param servers
     *            not null
     * @return not null
     */
    public List<ExchangeServer> save(Iterable<com.jalvelio.exchange.model.ExchangeServer> servers) {
        List<ExchangeServer> list = Lists.newArrayListWithExpectedSize(1);
        for (com.jalvelio.exchange.model.ExchangeServer server : servers) {
            list.add(save(server));
        }
        return list;
    }

    private ExchangeServer save(com.jalvelio.exchange.model.ExchangeServer server) {
        List<com.jalvelio.dto.exchange.ExchangeMailboxDatabase> list = Lists.newArrayList();
        for (ExchangeMailboxDatabase database : server.getMailboxDatabases()) {
            list.add(save(database));
        }
        // The server name is the last element of its path, mirroring getServerPath(name) on load.
        return new ExchangeServer(server.getPath().getName(), list, server.getError().map(this::save));
    }

    private ExchangeServer.Error save(com.jalvelio.exchange.model.ExchangeServer.Error error) {
        switch (error) {
        case OFFLINE:
            return ExchangeServer.Error.OFFLINE;
        default:
            throw new IllegalStateException("unknown exchange server error: " + error);
        }
    }

    private com.jalvelio.dto.exchange.ExchangeMailboxDatabase save(ExchangeMailboxDatabase database) {
        // The online-backup selection is saved with the User authority only, matching how it is
        // reloaded.
        Optional<com.jalvelio.dto.exchange.ExchangeMailboxDatabase.OnlineState> onlineState = database.getLastOnlineBackup()
                .map(b -> new com.jalvelio.dto.exchange.ExchangeMailboxDatabase.OnlineState(b.getDate(),
                        SelectionIO.save(b.getSelectionModel(), new Authority[] {
                                Authority.User
                        })));

        // A SuccessState is rebuilt from just the stored Instant.
        Optional<com.jalvelio.dto.exchange.ExchangeMailboxDatabase.SuccessState> successState = database.getLastSuccessfulBackup()
                .map(com.jalvelio.dto.exchange.ExchangeMailboxDatabase.SuccessState::new);

        // The database id is the last element of its path, mirroring serverPath.append(id) on
        // load.
        return new com.jalvelio.dto.exchange.ExchangeMailboxDatabase(database.getPath().getName(), database.getCaption(),
                database.isActive(), database.getError().map(this::save), onlineState, successState);
    }

    private com.jalvelio.dto.exchange.ExchangeMailboxDatabase.Error save(ExchangeMailboxDatabase.Error error) {
        switch (error) {
        case OFFLINE:
            return com.jalvelio.dto.exchange.ExchangeMailboxDatabase.Error.OFFLINE;
        case BACKUP_FAILED:
            return com.jalvelio.dto.exchange.ExchangeMailboxDatabase.Error.BACKUP_FAILED;
        default:
            throw new IllegalStateException("unknown exchange mailbox database error: " + error);
        }
    }

}
