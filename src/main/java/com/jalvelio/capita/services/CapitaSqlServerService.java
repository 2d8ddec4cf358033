/*
 * Connects to SQL Server through the connection factory to test credentials and to list databases.
 * verifyConnection only opens and closes a connection and reports the outcome as a Response.
 * listDatabases reads sys.databases and turns each row into a discovered database model, reusing a
 * known id when the database name matches. Connection failures while listing are written into the
 * caller's task map under SQL_CONNECTION instead of being thrown.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.common.ServerName;
import com.jalvelio.capita.common.SqlServerConnectionFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.SqlDatabaseStatus;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaState;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaSqlServerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaSqlServerService.class);
    private final StringResource strRes;
    private final SqlServerConnectionFactory sqlServerConnectionFactory;


    public CapitaSqlServerService(StringResource strRes, SqlServerConnectionFactory sqlServerConnectionFactory) {
        this.strRes = strRes;
        this.sqlServerConnectionFactory = sqlServerConnectionFactory;
    }

    /**
     * The connection is opened only to prove it works and is closed at once. On an SQLException
     * the failure carries the driver's message. On a ClassNotFoundException it carries the
     * localized connection-failure text.
     */
    Response verifyConnection(ServerName server, CredentialsModel credentials) {
        String username = credentials.getUsername();
        String password = credentials.getPassword();
        try (Connection con = sqlServerConnectionFactory.connect(server, username, password)) {
            return new Response.Success(MessageFormat.format(strRes.getString("capita.sql.successful.connection.0"), server));
        } catch (SQLException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("capita.sql.failed.connection.0"), server), ex);
            return new Response.Failure(ex.getMessage());
        } catch (ClassNotFoundException ex) {
            String message = MessageFormat.format(strRes.getString("capita.sql.failed.connection.0"), server);
            LOGGER.error(message, ex);
            return new Response.Failure(message);
        }
    }

    /**
     * Results go into the caller's set and nothing is returned. If the query fails partway,
     * databases already added stay in the set, and tasks gets a SQL_CONNECTION failure.
     */
    void listDatabases(ServerName server, CredentialsModel credentials, Map<CapitaTask, Response> tasks, Set<CapitaBaseDatabaseModel> databases, Map<String, UUID> databaseNameReferences) {
        try {
            String username = credentials.getUsername();
            String password = credentials.getPassword();
            try (Connection con = sqlServerConnectionFactory.connect(server, username, password)) {
                String SqlStatement = "SELECT name, state FROM sys.databases";
                queryConnection(con, "SELECT name, state FROM sys.databases", databases, databaseNameReferences);
            }
        } catch (SQLException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("capita.sql.failed.connection.0"), server), ex);
            tasks.put(CapitaTask.SQL_CONNECTION, new Response.Failure(ex.getMessage()));
        } catch (ClassNotFoundException ex) {
            String message = MessageFormat.format(strRes.getString("capita.sql.failed.connection.0"), server);
            LOGGER.error(message, ex);
            tasks.put(CapitaTask.SQL_CONNECTION, new Response.Failure(message));
        }
    }

    /**
     * The statement is closed by try-with-resources even when reading rows throws. That exception
     * goes up to listDatabases, which records it.
     */
    private void queryConnection(Connection con, String sqlStatement, Set<CapitaBaseDatabaseModel> databases, Map<String, UUID> databaseNameReferences) throws SQLException {
        try (Statement stmt = con.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sqlStatement);
            while (resultSet.next()) {
                databases.add(addDatabase(resultSet, databaseNameReferences));
            }
            resultSet.close();
        }
    }

    /**
     * Columns are read by position, matching the query's column order of name then state. A name
     * found in databaseNameReferences keeps its id. An unknown name gets a new random UUID, so
     * repeated listings give different ids unless the caller stores them.
     */
    private CapitaBaseDatabaseModel addDatabase(ResultSet resultSet, Map<String, UUID> databaseNameReferences) throws SQLException {
        String databaseName = resultSet.getString(1);
        byte state = resultSet.getByte(2);
        CapitaBaseDatabaseModel.Builder builder = CapitaBaseDatabaseModel.builder()
                .id(databaseNameReferences.getOrDefault(databaseName, UUID.randomUUID()))
                .name(databaseName)
                .state(CapitaState.DISCOVERED);
        // sys.databases state 0 means ONLINE; every other state is treated as offline
        switch (state) {
            case 0:
                builder.status(SqlDatabaseStatus.ONLINE);
                break;
            default:
                builder.status(SqlDatabaseStatus.OFFLINE);
        }
        return builder.build();
    }

}
