/*
 * Converts transfer-model data into UI objects for the SQL tree. It rebuilds a BasicSelectionModel
 * from the transfer model's stored selection, and turns SqlServer, SqlInstance and SqlDatabase
 * data into SqlUiServer, SqlUiInstance and SqlUiDatabase nodes whose TreePaths grow by one name
 * segment per level. Each level's data error is mapped to the matching UI error enum, and values
 * without their own case become UNKNOWN. Once the whole tree is built, servers and their children
 * are sorted in place: the server whose name matches the service host comes first, and well-known
 * system databases come before the rest.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.sql.SqlDatabase;
import com.jalvelio.dto.sql.SqlInstance;
import com.jalvelio.dto.sql.SqlServer;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiModelIO
{
    /**
     * The index of a name in this array is its database sort rank, matched case-insensitively; any
     * name not listed gets rank 8 (the array length), so it sorts after all of these.
     */
    private static final String[] DATABASE_SORT_ORDER
            = new String[]{"master", "model", "msdb", "tempdb", "resource", "distribution", "reportserver", "reportservertempdb"};

    private final TreePathFactory treePathFactory;
    private final SqlUiImages images;
    /**
     * Supplies the host name that decides which server is moved to the top of the sorted list.
     */
    private final SqlUiServiceHostNameSupplier serviceHostSupplier;

    @Autowired
    SqlUiModelIO(TreePathFactory treePathFactory, SqlUiImages images, SqlUiServiceHostNameSupplier serviceHostSupplier)
    {
        this.treePathFactory = treePathFactory;
        this.images = images;
        this.serviceHostSupplier = serviceHostSupplier;
    }

    /**
     * Negates hasInclusionRoots(), so true here means the built selection has no inclusion
     * roots.
     */
    public boolean isEmpty(SqlTransferModel transferModel, boolean fsrEnabled)
    {
        // A whole selection model is built just for this test, so fsrEnabled changes the answer in
        // the same way that it changes getBasicSelectionModel.
        return !getBasicSelectionModel(transferModel, fsrEnabled).hasInclusionRoots();
    }

    public BasicSelectionModel getBasicSelectionModel(SqlTransferModel transferModel, boolean fsrEnabled)
    {
        // The stored selection is loaded into the User and TertiaryFeature layers of a layered
        // editor, relative to an empty root path.
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        TreePath emptyPath = treePathFactory.create();
        SelectionIO.load(transferModel.getSelectionModel(), emptyPath,
                editor, Authority.User, Authority.TertiaryFeature);
        // The root inclusion is applied after SelectionIO.load has filled the TertiaryFeature
        // layer, so it is added on top of whatever that layer loaded.
        if (fsrEnabled)
            editor.getLayerEditor(Authority.TertiaryFeature).includeNode(emptyPath);
        return editor.build();
    }

    /**
     * Paths are built from emptyPath one segment per level, for example server SRV1, instance
     * SQLEXPRESS and database master give the segments [SRV1, SQLEXPRESS, master]; sorting runs
     * only after every node exists.
     */
    public List<SqlUiServer> loadSortedServers(TreePath emptyPath, SqlUiSelectionStateModel stateModel, Iterable<SqlServer> serverList)
    {
        List<SqlUiServer> servers = Lists.newArrayList();

        for (SqlServer server : serverList)
        {
            TreePath serverPath = emptyPath.append(server.getName());
            List<SqlUiInstance> instances = loadServer(serverPath, server, stateModel);
            servers.add(new SqlUiServer(serverPath, stateModel, images, instances, translateServerError(server.getError())));
        }

        // The host name is fetched once per call and used only for ordering.
        String hostName = serviceHostSupplier.getHostName();
        sortServers(servers, hostName);

        return servers;
    }

    private List<SqlUiInstance> loadServer(TreePath serverPath, SqlServer server, SqlUiSelectionStateModel selectionModel)
    {
        List<SqlUiInstance> instanceList = Lists.newArrayList();
        instanceList.addAll(server.getInstances().stream()
                .map(instance -> loadInstance(serverPath, instance, selectionModel))
                .collect(Collectors.toList()));
        return instanceList;
    }

    private SqlUiInstance loadInstance(TreePath serverPath, SqlInstance instance, SqlUiSelectionStateModel stateModel)
    {
        TreePath instancePath = serverPath.append(instance.getName());
        List<SqlUiDatabase> databaseList = instance.getDatabases().stream()
                .map(database -> loadDatabase(instancePath, database, stateModel))
                .collect(Collectors.toList());
        return new SqlUiInstance(instancePath, stateModel, images, databaseList, translateInstanceError(instance.getError()));
    }

    private SqlUiDatabase loadDatabase(TreePath instancePath, SqlDatabase database, SqlUiSelectionStateModel stateModel)
    {
        TreePath databasePath = instancePath.append(database.getName());
        return new SqlUiDatabase(databasePath, stateModel, images, translateDatabaseError(database.getError()));
    }

    /**
     * Servers sort by whether their name equals hostName ignoring case (0 before 1), then by
     * case-sensitive String order; for example, with host "db2" the servers "beta", "Alpha" and
     * "DB2" become DB2, Alpha, beta. Instances sort by name. Databases sort by rank, then by name;
     * for example "userdb", "TempDB", "Master" and "archive" get ranks 8, 3, 0 and 8 and become
     * Master, TempDB, archive, userdb.
     */
    private static void sortServers(List<SqlUiServer> servers, String hostName)
    {
        Comparator<SqlUiServer> hostServerFirst = Comparator.comparingInt(server -> server.getName().equalsIgnoreCase(hostName) ? 0 : 1);
        Comparator<SqlUiServer> byServerName = Comparator.comparing(SqlUiServer::getName);
        Comparator<SqlUiServer> serverComparator = hostServerFirst.thenComparing(byServerName);

        servers.sort(serverComparator);

        Comparator<SqlUiDatabase> byDatabaseSortOrder = Comparator.comparingInt((SqlUiDatabase db) ->
        {
            for (int i = 0; i < DATABASE_SORT_ORDER.length; i++)
                if (DATABASE_SORT_ORDER[i].equalsIgnoreCase(db.getName()))
                    return i;
            return DATABASE_SORT_ORDER.length;
        });
        Comparator<SqlUiDatabase> byDatabaseName = Comparator.comparing(SqlUiDatabase::getName);
        Comparator<SqlUiDatabase> databaseComparator = byDatabaseSortOrder.thenComparing(byDatabaseName);
        for (SqlUiServer server : servers)
        {
            // Children lists are sorted in place, so getChildren must return a modifiable list;
            // List.sort on an unmodifiable list throws UnsupportedOperationException.
            server.getChildren().sort(Comparator.comparing(SqlUiInstance::getName));
            for (SqlUiInstance instance : server.getChildren())
                instance.getChildren().sort(databaseComparator);
        }
    }

    /**
     * OFFLINE keeps its meaning, every other present value becomes UNKNOWN, and an empty input
     * stays empty.
     */
    private static Optional<SqlUiServer.Error> translateServerError(Optional<SqlServer.Error> error)
    {
        if (error.isPresent())
        {
            switch (error.get())
            {
                case OFFLINE:
                    return Optional.of(SqlUiServer.Error.OFFLINE);
                default:
                    return Optional.of(SqlUiServer.Error.UNKNOWN);
            }
        }
        return Optional.empty();
    }

    private static Optional<SqlUiInstance.Error> translateInstanceError(Optional<SqlInstance.Error> error)
    {
        if (error.isPresent())
        {
            switch (error.get())
            {
                case OFFLINE:
                    return Optional.of(SqlUiInstance.Error.OFFLINE);
                default:
                    return Optional.of(SqlUiInstance.Error.UNKNOWN);
            }
        }
        return Optional.empty();
    }

    /**
     * Databases keep four distinct error kinds; any other present value collapses to UNKNOWN.
     */
    private static Optional<SqlUiDatabase.Error> translateDatabaseError(Optional<SqlDatabase.Error> error)
    {
        if (error.isPresent())
        {
            switch (error.get())
            {
                case OFFLINE:
                    return Optional.of(SqlUiDatabase.Error.OFFLINE);
                case BACKUP_FAILED:
                    return Optional.of(SqlUiDatabase.Error.BACKUP_FAILED);
                case MASTER_NOT_RESTORABLE:
                    return Optional.of(SqlUiDatabase.Error.MASTER_NOT_RESTORABLE);
                case SERVER_NAME_CHANGED:
                    return Optional.of(SqlUiDatabase.Error.SERVER_NAME_CHANGED);
                default:
                    return Optional.of(SqlUiDatabase.Error.UNKNOWN);
            }
        }
        return Optional.empty();
    }
}
