/*
 * Unchecked error raised after default-instance databases clashing with named instances are
 * reported.
 */
package com.jalvelio.sql;

public class SqlServerDefaultInstanceDatabaseConflictsWithNamedInstanceException extends RuntimeException {

    public SqlServerDefaultInstanceDatabaseConflictsWithNamedInstanceException(String message) {
        super(message);
    }
}
