/*
 * Optionally runs an integrity check on a Capita database and reports any problem as a warning
 * rather than a failure. Each call rereads the enable setting from the settings store, opens a SQL
 * Server connection with the given credentials, hands it to CapitaDatabaseChecker and closes it
 * afterwards. A check error becomes a translated warning issue. Any exception, whether from
 * connecting or from the check itself, becomes a warning that names the server.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.common.ServerName;
import com.jalvelio.capita.common.SqlServerConnectionFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.EnableCapitaDbCheckSetting;

import java.sql.Connection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaDumpDatabaseCheckerService implements CapitaDumpingService.DatabaseCheckerService {
  private static final Logger LOGGER = LoggerFactory.getLogger (CapitaDumpDatabaseCheckerService.class);

  private final SqlServerConnectionFactory serverConnectionFactory;
  private final StringResource stringResource;
  private final SettingStore settingsStore;
  private final EnableCapitaDbCheckSetting enableDbCheckSetting;
  private final CapitaDatabaseChecker capitaDatabaseChecker;

  public CapitaDumpDatabaseCheckerService (SqlServerConnectionFactory serverConnectionFactory,
      StringResource stringResource, SettingStore settingsStore,
      EnableCapitaDbCheckSetting enableDbCheckSetting, CapitaDatabaseChecker capitaDatabaseChecker) {
    this.serverConnectionFactory = serverConnectionFactory;
    this.stringResource = stringResource;
    this.settingsStore = settingsStore;
    this.enableDbCheckSetting = enableDbCheckSetting;
    this.capitaDatabaseChecker = capitaDatabaseChecker;
  }

  @Override
  public void checkDatabase (CapitaModule module, ServerName serverName, String username, String password, String
      databaseName, IssueHandler issueHandler) {

    // The setting is read on every call, so a change takes effect for the next database without
    // rebuilding the service.
    if (dbCheckIsEnabled ()) {
      LOGGER.debug ("CAPITA DB Check enabled for database {}", databaseName);

      // try-with-resources closes the connection after the check, even when the check throws.
      try (Connection connection = serverConnectionFactory.connect (serverName, username, password)) {

        LOGGER.info (stringResource.format ("capita.check.db.started.for.database.0", databaseName));

        Optional<CapitaDatabaseChecker.Error> error = capitaDatabaseChecker.checkDatabase (connection, databaseName);

        if (error.isPresent ()) {
          String msg = stringResource
              .format ("capita.check.db.for.database.0.completed.with.warning.0", databaseName, error.get ()
                  .translate (stringResource));
          LOGGER.warn (msg);
          issueHandler.handle (Issue.warning (msg));
        } else {
          LOGGER
              .info (stringResource.format ("capita.check.db.for.database.0.completed.successfully", databaseName));
        }

      } catch (Exception ex) {
        // Catching every exception means a failing check never stops the caller. The message uses
        // the could-not-connect text and the server name even when the check itself threw.
        String msg =
            stringResource.format ("capita.check.db.error.could.not.connect.to.server.0", serverName.getName ());
        LOGGER.warn (msg, ex);
        issueHandler.handle (Issue.warning (msg));
      }
    } else {
      LOGGER.debug ("CAPITA DB Check disabled for database {}", databaseName);
    }

  }

  private boolean dbCheckIsEnabled () {
    return enableDbCheckSetting.getValue (settingsStore);
  }
}
