package com.jalvelio.capita.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Opens JDBC connections to the SQL Server that holds the Capita databases, logging in with SQL
 * Server authentication. The driver is loaded by name, so a missing driver shows as
 * ClassNotFoundException.
 */
@Component
public class SqlServerConnectionFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerConnectionFactory.class);

    static final String DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private static final String URL = "jdbc:sqlserver://";
    private static final String DATABASE = "master";
    /**
     * Sent as the loginTimeout property in seconds, so the value 30 becomes the string "30".
     */
    private static final int LOGIN_TIMEOUT_SECONDS = 30;

    /**
     * The caller owns the connection and must close it.
     */
    public Connection connect(ServerName server, String username, String password)
            throws SQLException, ClassNotFoundException {
        // Loading the class lets the driver register itself with DriverManager before
        // getConnection looks it up.
        Class.forName(DRIVER_CLASS);
        // Only the server and username are logged; the password stays out of the log.
        LOGGER.debug("connecting to SQL Server {} as {}", server, username);
        // The URL holds only the scheme; every other setting comes from the properties.
        return DriverManager.getConnection(URL, getProperties(server, username, password));
    }

    /**
     * Server, instance, port and credentials all go as properties rather than in the URL, so no
     * character in a configured name or password can change the connection string.
     */
    static Properties getProperties(ServerName server, String username, String password) {
        Properties properties = new Properties();
        properties.setProperty("serverName", server.getHost());
        // Instance and port are set only when the server name carries them.
        server.getInstance().ifPresent(instance -> properties.setProperty("instanceName", instance));
        server.getPort().ifPresent(port -> properties.setProperty("portNumber", port));
        properties.setProperty("user", username);
        properties.setProperty("password", password);
        properties.setProperty("databaseName", DATABASE);
        properties.setProperty("loginTimeout", Integer.toString(LOGIN_TIMEOUT_SECONDS));
        // SIMS and FMS servers on the school network usually run with the self-signed certificate
        // SQL Server creates at install time.
        properties.setProperty("trustServerCertificate", "true");
        return properties;
    }
}
