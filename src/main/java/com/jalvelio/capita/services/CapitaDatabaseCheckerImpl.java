/*
 * Runs DBCC CHECKDB on a SQL Server database and treats the check as successful only if the
 * database's dbi_dbccLastKnownGood value changes across it. A Worker bound to one connection and
 * database name reads that value by copying DBCC DBINFO table results into a session temp table
 * and querying it. This happens inside a transaction that is rolled back in a finally block. SQL
 * failures are wrapped in a WorkerException holding a message key and format arguments, which
 * checkDatabase turns into an Error. An unchanged time becomes an Error of its own. The calls run
 * in a fixed order: read the time, check, read the time again.
 */
package com.jalvelio.capita.services;

import com.jalvelio.common.StringResource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaDatabaseCheckerImpl implements CapitaDatabaseChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaDatabaseChecker.class);

    static class WorkerException extends Exception {
        private final String errorKey;
        private final Object[] args;

        WorkerException(String key, Object... args) {
            // Only the first argument is inspected: it becomes the cause when it is a Throwable,
            // otherwise the cause stays null.
            super(causeFrom(args));
            errorKey = key;
            // Throwables are replaced by their messages so they format as text. For example,
            // ("key", "db1", ex) stores the args ["db1", ex.getMessage()].
            this.args = Arrays.stream(args).map(WorkerException::decorateIfException).toArray();
        }

        private static Throwable causeFrom(Object[] args) {
            if (args.length > 0 && args[0] instanceof Throwable) {
                return (Throwable) args[0];
            }
            return null;

        }

        private static Object decorateIfException(Object o) {
            if (o instanceof Throwable) {
                // keep only the message of the exception as the format argument
                return ((Throwable) o).getMessage();
            }
            return o;
        }

        Error toError() {
            return new Error() {

                @Override
                public String translate(StringResource stringResource) {
                    if (args != null) {
                        return stringResource.format(errorKey, args);
                    }
                    return stringResource.getString(errorKey);
                }

                @Override
                public Optional<Throwable> getCause() {
                    // WorkerException.this reaches the enclosing exception, because a plain
                    // getCause call here would resolve to the Error's own default method.
                    return Optional.ofNullable(WorkerException.this.getCause());
                }
            };
        }
    }

    private static class Worker {

        private final Connection connection;
        private final String databaseName;

        Worker(Connection connection, String databaseName) {
            super();
            this.connection = connection;
            this.databaseName = databaseName;
        }

        Instant getLastKnownGoodCheckTime()
                throws WorkerException {
            try {
                try {
                    // With autocommit off, the temp table creation and the inserts share one
                    // transaction. The rollback below discards them, including #DBInfoT, so a
                    // second call on the same connection can create the table again.
                    connection.setAutoCommit(false);

                    gatherDbccInfoInTempTable();

                    return getDbccLastKnownGoodFromTemp();
                } finally {
                    connection.rollback();
                    connection.setAutoCommit(true);
                }
            } catch (SQLException ex) {
                // Only SQLException is caught here. A WorkerException from
                // gatherDbccInfoInTempTable passes through with its own key.
                throw new WorkerException(
                        "capita.check.db.error.dbname.0.could.not.get.last.know.good.time.reason.1",
                        databaseName, ex);
            }
        }

        void gatherDbccInfoInTempTable()
                throws WorkerException {
            try {
                createTempTable();
                getDbInfoTableResults();
            } catch (SQLException ex) {

                throw new WorkerException(
                        "capita.check.db.error.dbname.0.could.not.get.dbcc.info.reason.1", databaseName,
                        ex);
            }
        }

        private void getDbInfoTableResults()
                throws SQLException {
            String dbInfoSql = "DBCC DBINFO (?) WITH TABLERESULTS";

            try (PreparedStatement preparedStatementDBInfo = connection.prepareStatement(dbInfoSql)) {
                preparedStatementDBInfo.setString(1, databaseName);

                try (ResultSet dbInfoResults = preparedStatementDBInfo.executeQuery()) {
                    loadDbInfoTableResultsIntoTempTable(dbInfoResults);
                }
            }
        }

        private void loadDbInfoTableResultsIntoTempTable(ResultSet dbInfoResults)
                throws SQLException {
            ResultSetMetaData meta = dbInfoResults.getMetaData();
            String insertSQL = "INSERT INTO #DBInfoT (ParentObject, [Object], Field, [Value]) VALUES (?,?,?,?)";
            try (PreparedStatement preparedStatementInfo = connection.prepareStatement(insertSQL)) {
                while (dbInfoResults.next()) {

                    // Columns are copied by position into the four insert placeholders, so the
                    // DBINFO result must have at most four columns, in ParentObject, Object,
                    // Field, Value order.
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        preparedStatementInfo.setObject(i, dbInfoResults.getObject(i));
                    }
                    preparedStatementInfo.addBatch();
                }
                // All rows are sent in one batch after the loop ends.
                preparedStatementInfo.executeBatch();
            }
        }

        private void createTempTable()
                throws SQLException {
            LOGGER.debug("Creating temporary table to hold DBCC information");

            // Value is VARCHAR(255), so the time is kept as text and read back with getTimestamp,
            // which relies on the driver to convert it.
            String createSQL =
                    "CREATE TABLE #DBInfoT(ParentObject VARCHAR(255), [Object]VARCHAR(255), Field VARCHAR(255), [Value]VARCHAR(255))";
            try (Statement createStatement = connection.createStatement()) {
                createStatement.execute(createSQL);
            }
        }

        Instant getDbccLastKnownGoodFromTemp()
                throws SQLException {
            LOGGER.debug("Getting DBCC last known good time from temporary table");
            try (Statement statement = connection.createStatement();
                    ResultSet resultSet =
                            statement.executeQuery(
                                    "SELECT #DBInfoT.Value FROM #DBInfoT WHERE #DBInfoT.Field = 'dbi_dbccLastKnownGood'")) {
                // Only the first matching row is read; any further matches are ignored.
                resultSet.next();
                return resultSet.getTimestamp(1).toInstant();
            }
        }

        void doDbCheck()
                throws WorkerException {
            // The statement is only executed, and its result sets are not read. Success is judged
            // afterwards by whether the last-known-good time changed.
            String statement = "DBCC CHECKDB (?)";
            LOGGER.debug("Performing database check for {}", databaseName);
            try (PreparedStatement preparedStatement = connection.prepareStatement(statement)) {
                preparedStatement.setString(1, databaseName);
                preparedStatement.execute();
            } catch (SQLException ex) {
                throw new WorkerException("capita.check.db.error.dbname.0.could.not.check.db.reason.1",
                        databaseName, ex);
            }
        }
    }

    @Override
    public Optional<Error> checkDatabase(Connection connection, String databaseName) {
        Error error;
        try {
            Worker worker = new Worker(connection, databaseName);
            Instant lastKnownGoodTimeBeforeCheck = worker.getLastKnownGoodCheckTime();
            LOGGER.debug("Last known good time before database check: {}", lastKnownGoodTimeBeforeCheck);
            worker.doDbCheck();
            Instant lastKnownGoodTimeAfterCheck = worker.getLastKnownGoodCheckTime();
            LOGGER.debug("Last known good time after database check: {}", lastKnownGoodTimeAfterCheck);
            // Equal instants before and after the check yield the "time old" error, while any
            // difference returns empty. The lambda works as an Error because translate is its only
            // abstract method, and its getCause stays empty.
            if (lastKnownGoodTimeBeforeCheck.equals(lastKnownGoodTimeAfterCheck)) {
                error = stringResource -> stringResource.format(
                        "capita.check.db.error.dbname.0.last.known.good.time.old", databaseName);
            } else {
                return Optional.empty();
            }
        } catch (WorkerException e) {
            // A failure in the first read skips the check entirely, and any WorkerException from
            // the check or the second read is reported the same way.
            error = e.toError();
        }
        return Optional.of(error);
    }
}
