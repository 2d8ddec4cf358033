/*
 * Discovers installed SIMS and FMS setups from ini files and turns them into module models.
 * buildModel picks a search directory, either the model's path or the WINDIR environment variable.
 * initiateDiscovery then reads SIMS.ini and stores its attach and share directories in the shared
 * properties map. It also follows the connect.ini and FMSConnect.ini redirect chains and stores
 * server and database names under keys such as simsServer. buildModule and buildDiscover then read
 * that map to assemble the SIMS, FMS and DISCOVER models, reusing ids from the caller's base or
 * user models where names match, so discovery must run before any model is built.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.handlers.CapitaUtils;
import com.jalvelio.capita.handlers.FMSIniParser;
import com.jalvelio.capita.handlers.SIMSIniParser;
import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.request.Response;
import com.jalvelio.common.request.Response.Failure;
import com.jalvelio.common.request.Response.Success;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaState;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.jalvelio.dto.capita.CapitaBaseServerModel.DEFAULT_DISCOVERED_ID;
import static com.jalvelio.dto.capita.CapitaDirectoryId.DMS;
import static com.jalvelio.dto.capita.CapitaDirectoryId.SHARED;
import static com.jalvelio.dto.capita.CapitaModule.DISCOVER;
import static com.jalvelio.dto.capita.CapitaModule.FMS;
import static com.jalvelio.dto.capita.CapitaModule.SIMS;
import static com.jalvelio.dto.capita.CapitaState.DISCOVERED;
import static com.jalvelio.dto.capita.CapitaTask.DISCOVERY;

public class CapitaDiscoveryService {
  private static final Logger LOGGER = LoggerFactory.getLogger (CapitaDiscoveryService.class);
  private final StringResource stringResource;
  private final FileService fileService;
  private final ApplicationStoragePath applicationStoragePath;
  /**
   * Property key for the SIMS attach directory; buildModel passes it as the SIMS attach key and
   * buildDiscover reuses it for the DISCOVER tool.
   */
  private final String simsAttach = "simsAttach";
  /**
   * Property key for the FMS attach directory, used only when building the FMS module.
   */
  private final String fmsAttach = "fmsAttach";
  /**
   * State shared between discovery and model building, keyed by simsAttach, simsShare, fmsShare
   * and fmsAttach, plus the prefix + Server and prefix + Database keys written by
   * loadConnectIniDefaults. Nothing clears the map, so values from an earlier discovery stay
   * unless a later one writes the same key.
   */
  Map<String, String> properties = Maps.newHashMap ();

  public CapitaDiscoveryService (StringResource stringResource, FileService fileService,
      ApplicationStoragePath applicationStoragePath) {
    this.stringResource = stringResource;
    this.fileService = fileService;
    this.applicationStoragePath = applicationStoragePath;
  }

  /**
   * Fallback search directory when the model carries no path; returns null if the variable is
   * unset.
   */
  private String getWindowsDirectory () {
    return System.getenv ("WINDIR");
  }

  /**
   * Turns a missing SIMS.ini into a FileNotFoundException, which buildModel catches as an
   * IOException and records as a failed discovery task.
   */
  File searchSIMSIni (String simsPath) throws FileNotFoundException {
    Optional<File> simsIni = loadFile ("SIMS.ini", simsPath);
    if (!simsIni.isPresent ()) {
      throw new FileNotFoundException (stringResource.getString ("capita.sims.ini.missing"));
    }
    return simsIni.get ();
  }

  /**
   * Reads SIMS.ini once and reuses that parser for the defaults and for both connect-file
   * searches. An IOException from locating or loading SIMS.ini propagates to the caller, while
   * failures inside the redirect chains are logged and swallowed by followRedirects.
   */
  void initiateDiscovery (String simsPath, IssueHandler issueHandler) throws IOException {

    SIMSIniParser iniParser = new SIMSIniParser ();

    File simsIniFile = searchSIMSIni (simsPath);

    iniParser.load (simsIniFile);

    loadSimsDefaults (iniParser);

    findSimsConnectIni (iniParser, issueHandler);
    findFmsConnectIni (iniParser, issueHandler);
  }


  /**
   * Copies only the values SIMS.ini actually has; an absent value leaves any earlier map entry for
   * that key in place.
   */
  private void loadSimsDefaults (SIMSIniParser iniParser) {

    iniParser.getSimsDB_Attach ()
        .ifPresent (s -> properties.put (simsAttach, s));

    iniParser.getSIMS_SharedDirectory ()
        .ifPresent (s -> properties.put ("simsShare", s));

    iniParser.getFMS_ConnectDirectory ()
        .ifPresent (s -> properties.put ("fmsShare", s));

    iniParser.getFMS_DB_Attach ()
        .ifPresent (s -> properties.put (fmsAttach, s));
  }

  /**
   * connect.ini is looked for in the SIMS .NET directory; if that setting or the file is absent,
   * no sims server or database is stored and the SIMS module ends up with no servers.
   */
  private void findSimsConnectIni (SIMSIniParser iniParser, IssueHandler issueHandler) {
    String searchFileName = "connect.ini";
    Optional<String> simsDotNetDirectory = iniParser.getSIMS_DotNetDirectory ();
    if (simsDotNetDirectory.isPresent ()) {
      LOGGER.debug (stringResource.format ("capita.debug.searching.connect.0", simsDotNetDirectory.get ()));
      Optional<File> foundFile = loadFile (searchFileName, simsDotNetDirectory.get ());
      foundFile.ifPresent (file -> followRedirects (file, searchFileName, issueHandler));
    }
  }

  /**
   * FMSConnect.ini is looked for in the FMS connect directory, the same value stored as fmsShare;
   * if either is absent, the FMS module ends up with no servers.
   */
  private void findFmsConnectIni (SIMSIniParser iniParser, IssueHandler issueHandler) {
    String searchFileName = "FMSConnect.ini";
    Optional<String> FMSConnectDirectory = iniParser.getFMS_ConnectDirectory ();
    if (FMSConnectDirectory.isPresent ()) {
      LOGGER.debug (stringResource.format ("capita.debug.searching.fms.connect.0", FMSConnectDirectory.get ()));
      Optional<File> foundFile = loadFile (searchFileName, FMSConnectDirectory.get ());
      foundFile.ifPresent (file -> followRedirects (file, searchFileName, issueHandler));
    }
  }

  /**
   * Joins and normalizes the path, so path "a/b/../c" with name "SIMS.ini" gives "a/c/SIMS.ini".
   * Existence is checked through FileService, and the result is empty when the file is absent.
   */
  Optional<File> loadFile (String fileName, String path) {
    Path iniPath = Paths.get (path, fileName)
        .normalize ();

    if (!fileService.exists (iniPath)) {
      LOGGER.debug (stringResource.format ("capita.debug.not.found.ini.file.0", iniPath));
      return Optional.empty ();
    }
    LOGGER.debug (stringResource.format ("capita.debug.found.ini.file.0", iniPath));
    return Optional.of (iniPath.toFile ());
  }


  /**
   * Searches each directory for the ini file specified by the DireferER key. The search stops when a directory is
   * reached which does not contain a DireferER key for the ini file. If a DireferER key points to a directory that
   * was already visited, a warning is generated in order to avoid circular references.
   * connect.ini and FMSConnect.ini are treated with common code.
   *
   * @param iniFile        the ini file to parse.
   * @param searchFileName The ini file name
   * @param issueHandler   receives the circular reference warning
   */
  void followRedirects (File iniFile, String searchFileName, IssueHandler issueHandler) {

    // Counts successful hops, for the debug log only.
    int redirectCount = 0;

    // Directories already redirected to; meeting one again ends the walk with a circular-reference
    // warning.
    Set<String> redirectList = Sets.newHashSet ();
    // Keeps the starting file, whose name picks the parser and whose path goes into the error log,
    // while iniFile advances along the chain.
    File file = iniFile;

    try {
      Optional<String> redirectPath;
      do {
        SIMSIniParser iniParser = new SIMSIniParser ();
        // Each pass rereads the current file with a fresh parser, so no values carry over from the
        // previous file.
        iniParser.load (iniFile);

        redirectPath = iniParser.getRedirectPath ();

        if (!redirectPath.isPresent ()) {
          break;
        }
        String path = redirectPath.get ();

        if (redirectList.contains (path)) {
          Issue issue = Issue.warning ("capita.circular.reference.found.0", searchFileName);
          issueHandler.handle (issue);
          LOGGER.warn (issue.format (stringResource));
          break;
        }

        LOGGER.debug (stringResource.format ("capita.debug.redirect.to.0", path));

        // A redirect to a directory without the file stops the walk, leaving iniFile at the last
        // file that existed.
        Optional<File> foundFile = loadFile (searchFileName, path);
        if (!foundFile.isPresent ()) {
          break;
        }
        redirectList.add (path);
        redirectCount++;
        File found = foundFile.get ();
        // Reads the redirect of the newly found file so the loop ends once it has none; otherwise
        // the next pass starts from that file. Example: A redirects to B and B has no redirect,
        // giving one hop and defaults taken from B.
        iniParser.load (found);
        redirectPath = iniParser.getRedirectPath ();
        iniFile = found;
      } while (redirectPath.isPresent ());
      LOGGER.debug (stringResource.format ("capita.debug.number.redirects.0", redirectCount));

      // The parser is chosen by the starting file's name, case-insensitively, but fed the last
      // file of the chain; any other starting name stores nothing.
      if (file.getName ()
          .equalsIgnoreCase ("connect.ini")) {
        loadConnectIniDefaults (new SIMSIniParser (), iniFile, "sims");
      }
      if (file.getName ()
          .equalsIgnoreCase ("FMSConnect.ini")) {
        loadConnectIniDefaults (new FMSIniParser (), iniFile, "fms");
      }

    } catch (IOException e) {
      // Parse failures are logged and swallowed, so discovery still counts as successful and the
      // module is built without these values.
      LOGGER.error (stringResource.format ("capita.error.parsing.file.0", file.getAbsolutePath ()), e);
    }
  }

  /**
   * Stores the server and database under the key prefix, so "sims" gives simsServer and
   * simsDatabase, which buildModel later reads. A load error is logged and stores nothing for that
   * file.
   */
  void loadConnectIniDefaults (SIMSIniParser iniParser, File file, String key) {

    try {
      iniParser.load (file);
      iniParser.getServerName ()
          .ifPresent (s -> properties.put (key + "Server", s));

      iniParser.getDatabaseName ()
          .ifPresent (s -> properties.put (key + "Database", s));

    } catch (IOException e) {
      LOGGER.error (stringResource.format ("capita.error.parsing.file.0", file.getAbsolutePath ()), e);
    }
  }

  /**
   * Runs discovery and returns the SIMS, FMS and DISCOVER models, recording a Success or a Failure
   * under DISCOVERY in tasks. The given date stamps the modules, servers, databases and
   * directories built here.
   */
  Map<CapitaModule,CapitaBaseModuleModel> buildModel (CapitaModel model,
      IssueHandler issueHandler,
      Map<CapitaTask, com.jalvelio.common.request.Response> tasks,
      Instant date) {
    String simsServer = "simsServer";
    String simsDatabase = "simsDatabase";
    String fmsServer = "fmsServer";
    String fmsDatabase = "fmsDatabase";

    // Without a model path, the WINDIR directory is searched for SIMS.ini.
    String searchPath = model.getPath ()
        .orElse (getWindowsDirectory ());

    try {
      initiateDiscovery (searchPath, issueHandler);
      String message = stringResource.format ("capita.sims.ini.file.found.0", searchPath);
      LOGGER.debug (message);
      tasks.put (DISCOVERY, new Success (message));
    } catch (IOException ex) {
      String message = stringResource.format ("capita.sims.ini.file.not.found.0", searchPath);
      LOGGER.debug (message);
      tasks.put (DISCOVERY, new Failure (message));
      // When SIMS.ini cannot be found or read, no module is returned at all, not even empty ones.
      return ImmutableMap.of ();
    }
    // Only SIMS passes true and gets the default shared and DMS directories; FMS passes false and
    // gets none.
    CapitaBaseModuleModel sims = buildModule (model, SIMS, simsServer,
        simsAttach, simsDatabase, SIMS.getToolName (), true, date);

    CapitaBaseModuleModel fms = buildModule (model, FMS, fmsServer,
        fmsAttach, fmsDatabase, FMS.getToolName (), false, date);

    // The DISCOVER tool is resolved against the SIMS attach directory.
    CapitaBaseModuleModel discover = buildDiscover (simsAttach, date);

    return ImmutableMap.of (SIMS, sims, FMS, fms, DISCOVER, discover);
  }



  /**
   * Builds one module from the properties map: a tool path from the attach key, directories if
   * requested, and at most one server. The server is created only when the name stored under the
   * server key is non-empty.
   */
  private CapitaBaseModuleModel buildModule (CapitaModel model, CapitaModule capitaModule, String server, String
      Attach, String database, String tool,
      boolean addDirectories, Instant date) {

    Optional<String> toolPath = setToolPath (Attach, tool);

    Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories = getDirectories (addDirectories, date);

    String serverName = properties.get (server);

    Set<CapitaBaseServerModel> servers;

    if (Strings.isNullOrEmpty (serverName)) {
      servers = Collections.emptySet ();
    } else {
      // Looks up an already known server with the same name in the caller's base and user models,
      // so its id and its databases' ids are kept.
      Optional<CapitaBaseModuleModel> baseModule = CapitaUtils.getBaseModule (model, capitaModule);

      Optional<CapitaBaseServerModel> capitaBaseServerModel = baseModule
          .flatMap (module -> CapitaUtils.getBaseServerModel (module.getServers (), serverName));

      Optional<CapitaUserModuleModel> userModule = CapitaUtils.getUserModule (model, capitaModule);

      Optional<CapitaUserServerModel> capitaUserServerModel = userModule
          .flatMap (module -> CapitaUtils.getUserServerModel (module.getServers (), serverName));

      servers = Collections.singleton (createServer (capitaBaseServerModel, capitaUserServerModel, database, serverName, date));
    }

    return CapitaBaseModuleModel.builder ()
        .discoveredDate (date)
        .state (DISCOVERED)
        .toolPath (toolPath.orElse (null))
        .servers (servers)
        .directories (directories)
        .build ();
  }

  private CapitaBaseModuleModel buildDiscover (String attach, Instant date) {
    Optional<String> toolPath = setToolPath (attach, CapitaModule.DISCOVER.getToolName ());
    return CapitaBaseModuleModel.builder ()
        .discoveredDate (date)
        .state (DISCOVERED)
        .toolPath (toolPath.orElse (null))
        .build ();
  }

  /**
   * Resolves the tool name against the stored attach directory and makes the result absolute, so
   * attach directory "X" gives "X" followed by the tool name. The result is empty when no attach
   * directory was found, and the module then gets a null tool path.
   */
  private Optional<String> setToolPath (String Attach, String tool) {
    String attachPath = properties.get (Attach);
    if (attachPath != null) {
      return Optional.of (Paths.get (attachPath)
          .resolve (tool)
          .toAbsolutePath ()
          .toString ());
    }
    return Optional.empty ();
  }

  private CapitaBaseServerModel createServer (Optional<CapitaBaseServerModel> baseServer,
      Optional<CapitaUserServerModel> userServer,
      String database, String server, Instant date) {

    UUID serverId = determineServerId (baseServer, userServer);

    Set<CapitaBaseDatabaseModel> databases = createDatabases (baseServer, userServer, database, date);

    // Every discovered server gets the application storage path as its dump path.
    return CapitaBaseServerModel.builder ()
        .discoveredDate (date)
        .state (DISCOVERED)
        .id (serverId)
        .server (server)
        .dumpPath (applicationStoragePath.getPath ()
            .toAbsolutePath ()
            .toString ())
        .databases (databases)
        .build ();
  }

  private Set<CapitaBaseDatabaseModel> createDatabases (Optional<CapitaBaseServerModel> baseServer,
      Optional<CapitaUserServerModel> userServer, String database,
      Instant date) {
    // A missing or empty database name yields a server with no databases.
    String databaseName = properties.get (database);

    if (Strings.isNullOrEmpty (databaseName)) {
      return Collections.emptySet ();
    }

    CapitaBaseDatabaseModel.Builder databaseBuilder = CapitaBaseDatabaseModel.builder ()
        .id (determineDatabaseId (baseServer, userServer, databaseName))
        .discoveredDate (date)
        .state (DISCOVERED)
        .name (databaseName);

    return Collections.singleton (databaseBuilder.build ());
  }


  /**
   * Id priority: the base server's id, else the user server's id, else DEFAULT_DISCOVERED_ID for a
   * server never seen before.
   */
  private UUID determineServerId (Optional<CapitaBaseServerModel> baseServer,
      Optional<CapitaUserServerModel> userServer) {
    return baseServer
        .map (CapitaBaseServerModel::getId)
        .orElseGet (() -> userServer
            .map (CapitaUserServerModel::getId)
            .orElse (DEFAULT_DISCOVERED_ID));
  }

  /**
   * Same priority as for servers, but matched by database name within each server's databases. A
   * base server without that name falls through to the user server, then to the default id.
   */
  private UUID determineDatabaseId (Optional<CapitaBaseServerModel> baseServer,
      Optional<CapitaUserServerModel> userServer, String databaseName) {

    if (baseServer.isPresent ()) {
      Optional<CapitaBaseDatabaseModel> baseDatabaseModel = CapitaUtils
          .getBaseDatabaseModel (baseServer.get ()
              .getDatabases (), databaseName);
      if (baseDatabaseModel.isPresent ()) {
        return baseDatabaseModel.get ()
            .getId ();
      }
    }

    if (userServer.isPresent ()) {
      Optional<CapitaUserDatabaseModel> userDatabaseModel = CapitaUtils
          .getUserDatabaseModel (userServer.get ()
              .getDatabases (), databaseName);
      if (userDatabaseModel.isPresent ()) {
        return userDatabaseModel.get ()
            .getId ();
      }
    }

    return CapitaBaseDatabaseModel.DEFAULT_DISCOVERED_ID;
  }

  /**
   * Both default directories are stamped with the discovery date and the DISCOVERED state.
   */
  private Map<CapitaDirectoryId, CapitaBaseDirectoryModel> getDirectories (boolean addDirectories, Instant date) {
    if (addDirectories) {
      return ImmutableMap.of (SHARED, new CapitaBaseDirectoryModel (Optional.of (date), DISCOVERED, SHARED.getDefaultPath ()),
          DMS, new CapitaBaseDirectoryModel (Optional.of (date), DISCOVERED, DMS.getDefaultPath ()));
    } else {
      return Collections.emptyMap ();
    }
  }
}
