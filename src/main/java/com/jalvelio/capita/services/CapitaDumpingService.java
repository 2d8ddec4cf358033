/*
 * Dumps the databases a user selected on each server of one module to files under a dated
 * directory, and returns a copy of the discovered module model in which each selected database is
 * marked ONLINE or OFFLINE. dumpDatabases pairs each user server with its discovered counterpart
 * and passes both to dumpServer. dumpServer creates the dump directory and calls dumpDatabase for
 * each selected database. Outcomes also go into the sets of successful dumps, failed dumps and
 * dump locations that the creator passed in; the service adds to them in place. Dump failures are
 * reported through the issue handler and the log, not thrown.
 */
package com.jalvelio.capita.services;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.capita.common.ServerName;
import com.jalvelio.capita.handlers.CapitaDatabaseDumpExecutor;
import com.jalvelio.capita.handlers.CapitaUtils;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.dump.DumpEntry;
import com.jalvelio.common.dump.DumpItem;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.SqlDatabaseStatus;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaDumpingService {

  private static final Logger LOGGER = LoggerFactory.getLogger(CapitaDumpingService.class);

  private final CapitaModule capitaModule;
  private final DatabaseCheckerService databaseChecker;
  private final CancellationToken cancellationToken;
  /**
   * When empty, no dump is attempted and every selected database is recorded as failed and
   * OFFLINE.
   */
  private final Optional<Path> tool;
  private final BackupDate currentBackupDate;
  /**
   * The three result sets are the caller's own instances; this service only adds to them, so the
   * caller reads the results after dumpDatabases returns.
   */
  private final Set<DumpEntry> successfulDumpFilePaths;
  private final Set<DumpEntry> failedDumpFilePaths;
  private final Set<TreePath> dumpLocations;
  private final StringResource strRes;
  private final FileService fileService;
  private final TreePathFactory treePathFactory;
  private final CapitaDatabaseDumpExecutor executor;
  private final IssueHandler issueHandler;


  /**
   * Stores each argument as given, with no checks or copies, so the result sets stay shared with
   * the caller.
   */
  public CapitaDumpingService(CapitaModule capitaModule,
                              DatabaseCheckerService databaseChecker,
                              CancellationToken cancellationToken,
                              Optional<Path> tool,
                              BackupDate currentBackupDate,
                              Set<DumpEntry> successfulDumpFilePaths,
                              Set<DumpEntry> failedDumpFilePaths,
                              Set<TreePath> dumpLocations,
                              StringResource strRes,
                              FileService fileService,
                              TreePathFactory treePathFactory,
                              CapitaDatabaseDumpExecutor executor,
                              IssueHandler issueHandler) {
    this.capitaModule = capitaModule;
    this.databaseChecker = databaseChecker;
    this.cancellationToken = cancellationToken;
    this.tool = tool;
    this.currentBackupDate = currentBackupDate;
    this.successfulDumpFilePaths = successfulDumpFilePaths;
    this.failedDumpFilePaths = failedDumpFilePaths;
    this.dumpLocations = dumpLocations;
    this.strRes = strRes;
    this.fileService = fileService;
    this.treePathFactory = treePathFactory;
    this.executor = executor;
    this.issueHandler = issueHandler;
  }


  /**
   * Throws IllegalStateException through checkState when a user server id has no discovered
   * server, so processing stops at that server.
   */
  public CapitaBaseModuleModel dumpDatabases(CapitaBaseModuleModel baseModuleModel,
                                             CapitaUserModuleModel userModuleModel) {
    Set<CapitaBaseServerModel> servers = new HashSet<>();
    userModuleModel.getServers().forEach(server -> {
      Optional<CapitaBaseServerModel> baseServerModel = CapitaUtils.getBaseServerModel(baseModuleModel.getServers(),
                                                                                      server.getId());
      Preconditions.checkState(baseServerModel.isPresent(), "No discovered server found to reference");
      servers.add(dumpServer(server, baseServerModel.get()));
    });

    // Starts from the discovered module and sets its server set to the newly built one, leaving
    // the input model's other fields as they were.
    return CapitaBaseModuleModel.builder(baseModuleModel)
                                .servers(servers)
                                .build();
  }


  /**
   * The dump directory is the user's dump path if set, else the discovered one, made absolute and
   * then extended with "capita" and the backup date string; for example "/backups" becomes
   * "/backups/capita/" followed by that string.
   */
  private CapitaBaseServerModel dumpServer(CapitaUserServerModel userServer,
                                           CapitaBaseServerModel baseServer) {
    // The set from getDatabases is edited directly below with removeIf and add.
    Set<CapitaBaseDatabaseModel> databases = baseServer.getDatabases();
    Set<CapitaUserDatabaseModel> userDatabases = userServer.getDatabases();
    Path dumpPath = Paths.get(userServer.getDumpPath().orElse(baseServer.getDumpPath()))
                         .toAbsolutePath();
    Path dumpDir = dumpPath.resolve("capita").resolve(currentBackupDate.asString());
    try {
      String serverName = userServer.getServer().orElse(baseServer.getServer());
      Optional<CredentialsModel> credentials = userServer.getAuthenticationModel().getCredentials();
      // The location is recorded before the directory is created, so it stays in dumpLocations
      // even when creation fails.
      dumpLocations.add(treePathFactory.parse(dumpDir.toString()));
      fileService.createDirectories(dumpDir);
      // A lambda cannot throw the checked IOException, so the catch below covers only the calls
      // made before this loop.
      userDatabases.forEach(database -> {
        CapitaBaseDatabaseModel capitaBaseDatabaseModel = dumpDatabase(CapitaUtils.getBaseDatabaseModel(baseServer.getDatabases(),
                                                                                                        database.getId()),
                                                                       serverName,
                                                                       credentials,
                                                                       dumpDir,
                                                                       database);
        // Removing by id before adding keeps one entry per database id and replaces the discovered
        // entry instead of keeping both.
        databases.removeIf(databaseModel -> Objects.equals(databaseModel.getId(), database.getId()));
        databases.add(capitaBaseDatabaseModel);
      });


    } catch (IOException e) {
      // On failure no database is dumped; the whole server is reported once, and every selected
      // database is marked OFFLINE below.
      Issue issue = Issue.error("capita.0.dump.failed.create.1.dump.dir",
                                capitaModule.getLogMsg(),
                                dumpDir.toString());
      issueHandler.handle(issue);
      LOGGER.error(issue.format(strRes), e);
      userDatabases.forEach(database -> {
        CapitaBaseDatabaseModel offlineBaseDatabaseModel = createOfflineBaseDatabaseModel(databases,
                                                                                          database);
        databases.removeIf(databaseModel -> Objects.equals(databaseModel.getId(), database.getId()));
        databases.add(offlineBaseDatabaseModel);
      });
    }
    return CapitaBaseServerModel.builder(baseServer)
                                .databases(databases)
                                .build();
  }


  /**
   * Keeps all discovered fields and only changes the status. If the database was never discovered,
   * it builds a minimal model from the user's id and name.
   */
  private CapitaBaseDatabaseModel createOfflineBaseDatabaseModel(Set<CapitaBaseDatabaseModel> databases,
                                                                 CapitaUserDatabaseModel userDatabase) {
    Optional<CapitaBaseDatabaseModel> baseDatabaseModel = CapitaUtils.getBaseDatabaseModel(databases,
                                                                                           userDatabase.getId());
    if (baseDatabaseModel.isPresent()) {
      return CapitaBaseDatabaseModel.builder(baseDatabaseModel.get())
                                    .status(SqlDatabaseStatus.OFFLINE)
                                    .build();
    }
    return CapitaBaseDatabaseModel.builder()
                                  .id(userDatabase.getId())
                                  .name(userDatabase.getName())
                                  .status(SqlDatabaseStatus.OFFLINE)
                                  .build();
  }


  /**
   * The file name joins the module name, the cleaned server name and the raw database name, then
   * appends the module extension. For example, server "db:1433" and database "sales" give the
   * module name followed by "_db_1433_sales" and the extension. Only the server part is passed
   * through cleanName.
   */
  private CapitaBaseDatabaseModel dumpDatabase(Optional<CapitaBaseDatabaseModel> baseDatabase,
                                               String server,
                                               Optional<CredentialsModel> credentials,
                                               Path dumpDir,
                                               CapitaUserDatabaseModel userDatabase) {
    String databaseName = userDatabase.getName();
    String file = dumpDir.resolve(capitaModule.name() + "_" + cleanName(server) + "_" + databaseName
                                  + capitaModule.getExtension()).toString();
    String logDatabase = server + "," + databaseName;
    // All three are required. If the credentials, the tool or the discovered model is missing, the
    // database counts as failed without any attempt.
    if (credentials.isPresent() && tool.isPresent() && baseDatabase.isPresent()) {
      CredentialsModel credentialsModel = credentials.get();
      String username = credentialsModel.getUsername();
      String password = credentialsModel.getPassword();
      // Runs before every dump attempt. It returns nothing, so any finding goes only to the issue
      // handler and does not stop the dump.
      databaseChecker.checkDatabase(capitaModule,
                                    new ServerName(server),
                                    username,
                                    password,
                                    databaseName, issueHandler);
      // The executor reports the result as a boolean.
      boolean succeeded = this.executor.dump(capitaModule, cancellationToken, this.tool.get(), username, password, server, databaseName, file);
      if (succeeded) {
        LOGGER.info(MessageFormat.format(strRes.getString("capita.0.1.dump.successful"), capitaModule
          .getLogMsg(), logDatabase));
        // The file is recorded as successful only after the executor reports success.
        successfulDumpFilePaths.add(new DumpItem(treePathFactory.parse(file)));
        return CapitaBaseDatabaseModel.builder(baseDatabase.get())
                                      .status(SqlDatabaseStatus.ONLINE)
                                      .build();
      }
      // A failed dump keeps the discovered fields and only sets OFFLINE.
      failDatabaseDump(file, logDatabase);
      return CapitaBaseDatabaseModel.builder(baseDatabase.get())
                                    .status(SqlDatabaseStatus.OFFLINE)
                                    .build();
    } else {
      failDatabaseDump(file, logDatabase);
      // This branch ignores any discovered model, so even a discovered database loses its other
      // fields and keeps only id, name and status.
      return CapitaBaseDatabaseModel.builder()
                                    .id(userDatabase.getId())
                                    .name(databaseName)
                                    .status(SqlDatabaseStatus.OFFLINE)
                                    .build();
    }
  }


  /**
   * Records the intended file path in the failed set whether or not a file was written, and
   * reports the module and the "server,database" text.
   */
  private void failDatabaseDump(String file, String logDatabase) {
    Issue issue = Issue.error("capita.0.1.dump.unsuccessful", capitaModule.getLogMsg(), logDatabase);
    issueHandler.handle(issue);
    LOGGER.error(issue.format(strRes));
    failedDumpFilePaths.add(new DumpItem(treePathFactory.parse(file)));
  }


  // Replaces characters that are not allowed in file names
  private String cleanName(String name) {
    // Each of : * / \ < > ? | " becomes an underscore; for example "host\inst" gives "host_inst".
    return name.replaceAll("[:*/\\\\<>?|\"]", "_");
  }


  /**
   * Callback that dumpDatabase calls once per database before it tries the dump. It receives the
   * issue handler so it can report problems itself.
   */
  public interface DatabaseCheckerService {

    void checkDatabase(CapitaModule capitaModule, ServerName server, String username, String password, String dbName, IssueHandler issueHandler);
  }
}
