/*
 * Converts SQL server, instance and database trees between the domain SqlModel and the
 * serializable SqlTransferModel, and stores that transfer form as JSON in SqlModel.json under a
 * config directory. Loading maps each transfer node to a domain node, building paths from the
 * server down to the database, and rebuilds selection rules through SelectionIO. Saving walks the
 * tree the other way, mapping each error enum name for name. When an editor is loaded, a stored
 * host name that differs from the current NetBIOS name yields a rename function. That function
 * rewrites the host server path in both the server list and the selection rules.
 */
package com.jalvelio.service.sql;

import static com.jalvelio.selection.Authority.TertiaryFeature;
import static com.jalvelio.selection.Authority.User;
import static com.google.common.collect.Lists.newArrayListWithCapacity;
import static com.google.common.collect.Lists.newArrayListWithExpectedSize;
import static java.util.stream.Collectors.toList;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.sql.SqlDatabase;
import com.jalvelio.dto.sql.SqlInstance;
import com.jalvelio.dto.sql.SqlServer;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.sql.Database;
import com.jalvelio.sql.Instance;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlInstancePath;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlModelFunctions;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlServerPath;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlModelFunctionsImpl implements SqlModelFunctions, SqlModelHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(SqlModelFunctions.class);
	private final SqlPathSupport pathSupport;
	private final NetBIOSHostNameLookup netBIOSHostNameLookup;
	private final FileService fileService;
	private final ObjectMapper objectMapper;

	public SqlModelFunctionsImpl(
			SqlPathSupport pathSupport,
			NetBIOSHostNameLookup netBIOSHostNameLookup,
			FileService fileService,
			ObjectMapper objectMapper) {
		this.pathSupport = pathSupport;
		this.netBIOSHostNameLookup = netBIOSHostNameLookup;
		this.fileService = fileService;
		this.objectMapper = objectMapper;
	}

	/**
	 * Callers pass the config directory, not the file; every read and write here resolves this
	 * fixed file name from it.
	 */
	static Path getSqlModelPathFromConfigPath(Path configPath) {
		return configPath.resolve("SqlModel.json");
	}

	/**
	 * Only User-authority rules are taken from the given selection model; loadAndFilter uses this
	 * to attach the caller's selection.
	 */
	private BasicLayeredSelectionModelEditor createSelectionModelEditor(
			SelectionModel selectionModel) {
		BasicLayeredSelectionModelEditor selectionModelEditor =
				new BasicLayeredSelectionModelEditor();
		SelectionIO.load(selectionModel, pathSupport.getSelectionRoot(), selectionModelEditor, User);
		return selectionModelEditor;
	}

	@Override
	public SqlTransferModel save(SqlModel sqlModel, boolean defaultIncluded) {
		return convertToTransferModel(sqlModel, getAuthorities(defaultIncluded));
	}

	/**
	 * With defaultIncluded true, TertiaryFeature rules are written along with User rules;
	 * otherwise only User rules are saved. toBytes always passes true.
	 */
	private Authority[] getAuthorities(boolean defaultIncluded) {
		return defaultIncluded
				? new Authority[] {TertiaryFeature, User}
				: new Authority[] {User};
	}

	/**
	 * Host name and servers are copied over as they are, while the selection model keeps only
	 * rules whose authority is listed.
	 */
	private SqlTransferModel convertToTransferModel(
			SqlModel sqlModel, Authority... authorities) {
		return new SqlTransferModel(
				sqlModel.getHostName(),
				save(sqlModel.getServers()),
				SelectionIO.save(sqlModel.getSelectionModel(), authorities));
	}

	@Override
	public void store(SqlModel model, Path modelPath) throws IOException {
		// Checked before resolving, so a null directory fails with this message instead of inside
		// Path.resolve.
		Preconditions.checkNotNull(modelPath, "sql model path needs to be present");
		fileService.write(getSqlModelPathFromConfigPath(modelPath), toBytes(model));
	}

	/**
	 * A stored host name wins over the lookup, but orElse evaluates its argument first, so the
	 * NetBIOS lookup runs on every call.
	 */
	private String getHostName(SqlTransferModel model) {
		return model.getHostName().orElse(getHostNameNetBIOS());
	}

	private String getHostNameNetBIOS() {
		return netBIOSHostNameLookup.getHostName();
	}

	@Override
	public SqlModel load(SqlTransferModel transferModel) {
		return load(new SqlBackupModel(transferModel, true));
	}

	/**
	 * Identity renaming means no host rewrite happens here; User and TertiaryFeature rules are
	 * loaded, and createModel deep-copies the servers.
	 */
	@Override
	public SqlModel load(SqlBackupModel backupModel) {
		SqlTransferModel transferModel = backupModel.getTransferModel();
		String hostName = getHostName(transferModel);
		List<Server> servers = loadServers(transferModel, Function.identity());
		BasicLayeredSelectionModelEditor editor = loadSelectionEditor(transferModel, Function.identity());
		return createModel(hostName, servers, editor.build());
	}

	private List<Server> loadServers(
			SqlTransferModel transferModel,
			Function<TreePath, TreePath> renameFunction) {
		return load(transferModel.getServers())
				.stream()
				.map(server -> rename(server, renameFunction))
				.collect(toList());
	}

	/**
	 * Only the server's own path goes through the rename function. If the resulting name is
	 * unchanged, the same server object is returned. Otherwise a new server path is built, and
	 * every instance and database is re-pathed under it, with errors kept. Example: stored host
	 * OLDPC and current host NEWPC turn the OLDPC server into NEWPC with its whole subtree moved.
	 */
	private Server rename(Server server, Function<TreePath, TreePath> renameFunction) {
		final String name = renameFunction.apply(server.getPath().toSelectionPath()).getName();
		if (server.getName().equals(name)) {
			return server;
		}
		final SqlServerPath serverPath = pathSupport.getServerPath(name);
		return new Server(
				serverPath,
				server.getError(),
				server
						.getInstances()
						.stream()
						.map(instance -> reparent(serverPath, instance))
						.collect(toList())
		);
	}

	/**
	 * The instance keeps its name; only its parent path changes, and its databases are re-pathed
	 * under the new instance path.
	 */
	private Instance reparent(SqlServerPath serverPath, Instance instance) {
		final SqlInstancePath instancePath = serverPath.instanceNamed(instance.getName());
		return instance.path(instancePath)
				.databases(instance
						.getDatabases()
						.stream()
						.map(database -> reparent(instancePath, database))
						.collect(toList())
		);
	}

	private Database reparent(SqlInstancePath instancePath, Database database) {
		final SqlDatabasePath databasePath = instancePath.databaseNamed(database.getName());
		return database.path(databasePath);
	}

	/**
	 * Both User and TertiaryFeature rules are loaded, and each rule path passes through
	 * renameFunction so rules follow a renamed host server.
	 */
	private BasicLayeredSelectionModelEditor loadSelectionEditor(
			SqlTransferModel transferModel,
			Function<TreePath, TreePath> renameFunction) {
		BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
		SelectionIO.load(
				transferModel.getSelectionModel(),
				pathSupport.getSelectionRoot(),
				editor,
				renameFunction,
				User, TertiaryFeature);
		return editor;
	}

	/**
	 * Identity is returned when both names give the same host server path. Otherwise the function
	 * swaps exactly the old host server path for the new one and lets other servers' paths through
	 * unchanged. A path strictly below the old host server path fails checkState, because rules
	 * are expected to name that server path itself, never its descendants.
	 */
	private Function<TreePath, TreePath> createRenameFunction(final String oldHostName, final String newHostName) {
		final TreePath oldHostServerPath = pathSupport.getHostServerPath(oldHostName);
		final TreePath newHostServerPath = pathSupport.getHostServerPath(newHostName);
		if (!oldHostServerPath.equals(newHostServerPath)) {
			return path -> {
				if (path.equals(oldHostServerPath)) {
					path = newHostServerPath;
				} else {
					Preconditions.checkState(
							!oldHostServerPath.isAncestorOf(path),
							"incorrect assumption with regard to selection rule path construction");
				}
				return path;
			};
		}
		return Function.identity();
	}

	/**
	 * Always saves with TertiaryFeature rules included before serialising to JSON bytes.
	 */
	@Override
	public byte[] toBytes(SqlModel model) throws IOException {
		SqlTransferModel transferModel = save(model, true);
		return objectMapper.writeValueAsBytes(transferModel);
	}

	@Override
	public SqlModelEditor createEmptyEditor() {
		return new SqlModelEditor(pathSupport, this);
	}

	/**
	 * Returns empty when no SqlModel.json exists; otherwise the result is the same as
	 * loadEditorAndRenameHost.
	 */
	@Override
	public Optional<SqlModelEditor> loadEditorIfPresent(Path modelPathDir) throws IOException {

		if (!fileService.exists(getSqlModelPathFromConfigPath(modelPathDir))) {
			return Optional.empty();
		}
		return Optional.of(loadEditorAndRenameHost(modelPathDir));
	}

	@Override
	public SqlModelEditor loadEditorAndRenameHost(Path modelPathDir) throws IOException {
		Path modelPath = getSqlModelPathFromConfigPath(modelPathDir);
		Preconditions.checkNotNull(modelPath, "sql model path needs to be present");
		// A missing file gives an empty editor instead of an error, while read or JSON parse
		// failures propagate as IOException.
		if (!fileService.exists(modelPath)) {
			return createEmptyEditor();
		}

		byte[] valueAsBytes = fileService.readAllBytes(modelPath);
		SqlTransferModel transferModel = objectMapper.readValue(valueAsBytes, SqlTransferModel.class);
		return getRenamedSqlModelEditor(transferModel);
	}

	@Override
	public SqlModelEditor getRenamedSqlModelEditor(SqlTransferModel transferModel) {
		final String oldHostName = getHostName(transferModel);
		final String newHostName = getHostNameNetBIOS();
		Function<TreePath, TreePath> renameFunction = createRenameFunction(oldHostName, newHostName);

		final List<Server> servers = loadServers(transferModel, renameFunction);

		logHostServerNotPresent(newHostName, servers);

		BasicLayeredSelectionModelEditor editor = loadSelectionEditor(transferModel, renameFunction);
		return new SqlModelEditor(pathSupport, this, servers, editor);
	}

	/**
	 * Deep copy by round trip: rules of every authority are written, and load then reads back the
	 * User and TertiaryFeature rules into freshly built servers and selection model.
	 */
	public SqlModel copyModel(SqlModel sqlModel) {
		SqlTransferModel transferModel = convertToTransferModel(sqlModel, Authority.values());
		return load(transferModel);
	}

	/**
	 * Copies server, instance and database levels into new lists; each database copy is delegated
	 * to Database.copy. The expected size of 1 only sets the initial capacity.
	 */
	@Override
	public List<Server> copy(Iterable<Server> servers) {
		List<Server> list = newArrayListWithExpectedSize(1);
		for (Server server : servers) {
			list.add(copy(server));
		}
		return list;
	}

	private Server copy(Server server) {
		List<Instance> list = newArrayListWithCapacity(server.getInstances().size());
		for (Instance instance : server.getInstances()) {
			list.add(copy(instance));
		}
		return new Server(server.getPath(), server.getError(), list);
	}

	private Instance copy(Instance instance) {
		List<Database> list = newArrayListWithCapacity(instance.getDatabases().size());
		for (Database database : instance.getDatabases()) {
			list.add(copy(database));
		}
		return new Instance(instance.getPath(), instance.getError(), list);
	}

	private Database copy(Database database) {
		return database.copy();
	}

	/**
	 * Keeps only databases whose path is included by the selection. Instances left with no
	 * database and servers left with no instance are dropped. Example: a server with two
	 * instances, only one of which has an included database, is kept with that one instance.
	 */
	private List<Server> filter(BasicSelectionModel selectionModel, Iterable<Server> servers) {
		List<Server> list = newArrayListWithExpectedSize(1);
		for (Server server : servers) {
			filter(selectionModel, server).ifPresent(list::add);
		}
		return list;
	}

	private Optional<Server> filter(BasicSelectionModel selectionModel, Server server) {
		List<Instance> list = newArrayListWithCapacity(server.getInstances().size());
		for (Instance instance : server.getInstances()) {
			filter(selectionModel, instance).ifPresent(list::add);
		}
		return list.isEmpty() ? Optional.empty() : Optional.of(server.instances(list));
	}

	private Optional<Instance> filter(BasicSelectionModel selectionModel, Instance instance) {
		List<Database> list = newArrayListWithCapacity(instance.getDatabases().size());
		for (Database database : instance.getDatabases()) {
			filter(selectionModel, database).ifPresent(list::add);
		}
		return list.isEmpty() ? Optional.empty() : Optional.of(instance.databases(list));
	}

	private Optional<Database> filter(BasicSelectionModel selectionModel, Database database) {
		// Only InclusionResult.Yes keeps the database; any other result drops it.
		if (selectionModel.isIncluded(new SelectionNode(database.getPath().toSelectionPath())) == InclusionResult.Yes) {
			return Optional.of(database);
		}
		return Optional.empty();
	}

	/**
	 * The backup is loaded with host renaming, and its servers are filtered by the backup's own
	 * stored selection. The result is then paired with the caller's selection model, loaded with
	 * User rules only.
	 */
	@Override
	public SqlModel loadAndFilter(SqlBackupModel backupModel, final SelectionModel selectionModel) {

		SqlModel model  = getRenamedSqlModelEditor(backupModel.getTransferModel()).build();

		final List<Server> filteredServerList = filter(model.getSelectionModel(), model.getServers());

		return new SqlModel(
				model.getHostName(),
				filteredServerList,
				createSelectionModelEditor(selectionModel).build());
	}

	public SqlModel createModel(List<Server> servers) {
		return createModel(servers, BasicSelectionModel.EMPTY);
	}

	/**
	 * The model is stamped with the current NetBIOS host name, not a stored one.
	 */
	@Override
	public SqlModel createModel(List<Server> servers, BasicSelectionModel selectionModel) {
		final String hostName = getHostNameNetBIOS();
		return createModel(hostName, servers, selectionModel);
	}

	/**
	 * Servers are deep-copied, so the model does not share the caller's server objects.
	 */
	public SqlModel createModel(
			String hostName,
			Iterable<Server> servers,
			BasicSelectionModel selectionModel) {
		return new SqlModel(hostName, copy(servers), selectionModel);
	}

	/**
	 * The warning fires only when there is at least one server and none has the current host's
	 * server path; an empty list logs nothing.
	 */
	private void logHostServerNotPresent(String hostName, Iterable<Server> servers) {
		final SqlServerPath hostServerPath = pathSupport.getServerPath(hostName);
		if (!Iterables.isEmpty(servers)
				&& StreamSupport.stream(servers.spliterator(), false)
				.noneMatch(s -> hostServerPath.equals(s.getPath()))) {
			LOGGER.warn("No sql server matching host detected");
		}
	}

	public List<Server> load(Iterable<SqlServer> servers) {
		List<Server> list = newArrayListWithExpectedSize(1);
		for (SqlServer server : servers) {
			list.add(load(server));
		}
		return list;
	}

	/**
	 * The server path is built from the stored name, and each instance and database path is
	 * derived from it top-down.
	 */
	private Server load(SqlServer server) {
		final SqlServerPath serverPath = pathSupport.getServerPath(server.getName());
		return new Server(
				serverPath,
				server.getError().map(this::load),
				server
						.getInstances()
						.stream()
						.map(instance -> load(serverPath, instance))
						.collect(toList()));
	}

	/**
	 * Only OFFLINE is mapped; any other value reaches the IllegalStateException.
	 */
	private Server.Error load(SqlServer.Error error) {
		switch (error) {
			case OFFLINE:
				return Server.Error.OFFLINE;
		}
		throw new IllegalStateException("unknown sql server error: " + error);
	}

	private Instance load(SqlServerPath serverPath, SqlInstance instance) {
		final SqlInstancePath instancePath = serverPath.instanceNamed(instance.getName());
		return new Instance(
				instancePath,
				instance.getError().map(this::load),
				instance
						.getDatabases()
						.stream()
						.map(database -> load(instancePath, database))
						.collect(toList()));
	}

	private Instance.Error load(SqlInstance.Error error) {
		switch (error) {
			case OFFLINE:
				return Instance.Error.OFFLINE;
		}
		throw new IllegalStateException("unknown sql instance error: " + error);
	}

	/**
	 * The last online backup's selection is loaded with User rules only. For the last successful
	 * backup, only its date is kept.
	 */
	private Database load(SqlInstancePath instancePath, SqlDatabase database) {
		final Optional<Database.OnlineState> onlineState = database.getLastOnlineBackup().map(b -> {
			final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
			SelectionIO.load(b.getSelectionModel(), pathSupport.getSelectionRoot(), editor, User);
			return new Database.OnlineState(b.getDate(), editor.build());
		});
		final Optional<Instant> successState = database.getLastSuccessfulBackup().map(SqlDatabase.SuccessState::getDate);
		return new Database(
				instancePath.databaseNamed(database.getName()),
				database.getError().map(this::load),
				database.isOfflineSupported(),
				onlineState,
				successState);
	}

	/**
	 * The four error values map name for name; any value outside them throws.
	 */
	private Database.Error load(SqlDatabase.Error error) {
		switch (error) {
			case OFFLINE:
				return Database.Error.OFFLINE;
			case BACKUP_FAILED:
				return Database.Error.BACKUP_FAILED;
			case MASTER_NOT_RESTORABLE:
				return Database.Error.MASTER_NOT_RESTORABLE;
			case SERVER_NAME_CHANGED:
				return Database.Error.SERVER_NAME_CHANGED;
		}
		throw new IllegalStateException("unknown sql database error: " + error);
	}

	public List<SqlServer> save(Iterable<Server> servers) {
		List<SqlServer> list = newArrayListWithExpectedSize(1);
		for (Server server : servers) {
			list.add(save(server));
		}
		return list;
	}

	/**
	 * An absent server error becomes null in the transfer form, whereas instance and database
	 * errors stay Optional.
	 */
	private SqlServer save(Server server) {
		List<SqlInstance> list = newArrayListWithCapacity(server.getInstances().size());
		for (Instance instance : server.getInstances()) {
			list.add(save(instance));
		}
		return new SqlServer(
				server.getName(),
				list,
				server.getError().map(this::save).orElse(null));
	}

	private SqlServer.Error save(Server.Error error) {
		// noinspection EnumSwitchStatementWhichMissesCases
		switch (error) {
			case OFFLINE:
				return SqlServer.Error.OFFLINE;
		}
		throw new IllegalStateException("unknown sql server error: " + error);
	}

	private SqlInstance save(Instance instance) {
		List<SqlDatabase> list = newArrayListWithCapacity(instance.getDatabases().size());
		for (Database database : instance.getDatabases()) {
			list.add(save(database));
		}
		return new SqlInstance(
				instance.getName(),
				instance.getError().map(this::save),
				list);
	}

	private SqlInstance.Error save(Instance.Error error) {
		// noinspection EnumSwitchStatementWhichMissesCases
		switch (error) {
			case OFFLINE:
				return SqlInstance.Error.OFFLINE;
		}
		throw new IllegalStateException("unknown sql instance error: " + error);
	}

	/**
	 * The online backup selection is saved with User rules only, matching the User-only load in
	 * the database load step.
	 */
	private SqlDatabase save(Database database) {
		final Optional<SqlDatabase.OnlineState> onlineState = database.getLastOnlineBackup().map(b -> new SqlDatabase.OnlineState(
				b.getDate(),
				SelectionIO.save(b.getSelectionModel(), User)));
		final Optional<SqlDatabase.SuccessState> successState = database
				.getLastSuccessfulBackup()
				.map(SqlDatabase.SuccessState::new);
		return new SqlDatabase(
				database.getName(),
				database.getError().map(this::save),
				database.isOfflineSupported(),
				onlineState,
				successState);
	}

	private SqlDatabase.Error save(Database.Error error) {
		// noinspection EnumSwitchStatementWhichMissesCases
		switch (error) {
			case OFFLINE:
				return SqlDatabase.Error.OFFLINE;
			case BACKUP_FAILED:
				return SqlDatabase.Error.BACKUP_FAILED;
			case MASTER_NOT_RESTORABLE:
				return SqlDatabase.Error.MASTER_NOT_RESTORABLE;
			case SERVER_NAME_CHANGED:
				return SqlDatabase.Error.SERVER_NAME_CHANGED;
		}
		throw new IllegalStateException("unknown sql database error: " + error);
	}
}
