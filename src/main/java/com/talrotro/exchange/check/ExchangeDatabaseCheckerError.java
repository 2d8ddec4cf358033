/*
 * Turns the native checker's int status into a value carrying that code and an optional Issue
 * describing it. Nine shared instances cover known codes, with Success the only one lacking an
 * Issue; fromCode returns one of these or builds a fresh instance for any other code. Equality and
 * hashing use the code alone, so shared and freshly built instances compare by value.
 */
package com.talrotro.exchange.check;

import com.jalvelio.common.issue.Issue;

import java.util.Optional;

public class ExchangeDatabaseCheckerError {
    /**
     * Code 0 is the only status with no Issue attached.
     */
    public static final ExchangeDatabaseCheckerError Success = new ExchangeDatabaseCheckerError(
            Optional.<Issue>empty(), 0
    );
    public static final ExchangeDatabaseCheckerError TaskDropped = new ExchangeDatabaseCheckerError(
            Optional.of(Issue.error("exchange.database.checker.task.dropped", new String[]{})), -106
    );
    public static final ExchangeDatabaseCheckerError RequiredLogFilesMissing = new ExchangeDatabaseCheckerError(
            Optional.of(Issue.error("exchange.database.checker.required.log.files.missing", new String[]{})), -543
    );
    public static final ExchangeDatabaseCheckerError InvalidParameter = new ExchangeDatabaseCheckerError(
            Optional.of(Issue.error("exchange.database.checker.invalid.parameter", new String[]{})), -1003
    );
    public static final ExchangeDatabaseCheckerError OutOfMemory = new ExchangeDatabaseCheckerError(
            Optional.of(Issue.error("exchange.database.checker.task.out.of.memory", new String[]{})), -1011
    );
    public static final ExchangeDatabaseCheckerError ReadVerifyFailure = new ExchangeDatabaseCheckerError(
            Optional.of(Issue.error("exchange.database.checker.read.verify.failure", new String[]{})), -1018
    );
    public static final ExchangeDatabaseCheckerError FileAccessDenied = new ExchangeDatabaseCheckerError(
            Optional.of(Issue.error("exchange.database.checker.file.access.denied", new String[]{})), -1032
    );
    public static final ExchangeDatabaseCheckerError TooManyActiveUsers = new ExchangeDatabaseCheckerError(
            Optional.of(Issue.error("exchange.database.checker.too.many.active.users", new String[]{})), -1059
    );
    public static final ExchangeDatabaseCheckerError DatabaseCorrupted = new ExchangeDatabaseCheckerError(
            Optional.of(Issue.error("exchange.database.checker.database.corrupt", new String[]{})), -1206
    );

    /**
     * fromCode searches only this array, so a new named constant must be listed here too or its
     * code will come back as a fresh unknown-error instance.
     */
    private static final ExchangeDatabaseCheckerError[] BUILTIN = new ExchangeDatabaseCheckerError[]{
            Success,
            TaskDropped,
            RequiredLogFilesMissing,
            InvalidParameter,
            OutOfMemory,
            ReadVerifyFailure,
            FileAccessDenied,
            TooManyActiveUsers,
            DatabaseCorrupted
    };

    private final Optional<Issue> issue;
    private final int code;

    /**
     * Private, so new instances come only from the constants and fromCode.
     */
    private ExchangeDatabaseCheckerError(final Optional<Issue> issue, final int code) {
        this.issue = issue;
        this.code = code;
    }

    public Optional<Issue> getIssue() {
        return issue;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExchangeDatabaseCheckerError that = (ExchangeDatabaseCheckerError) o;
        return code == that.code;
    }

    @Override
    public int hashCode() {
        // Returning the code keeps hashing consistent with equals.
        return code;
    }

    @Override
    public String toString() {
        // Prints "absent" in place of an empty Issue.
        return "ExchangeDatabaseCheckerError{" +
                "issue='" + (issue.isPresent() ? issue.get() : "absent") + '\'' +
                ", code=" + code +
                '}';
    }

    /**
     * Linear search over the nine built-in instances. For example, fromCode(-1206) returns
     * DatabaseCorrupted itself, whereas fromCode(42) builds a new instance whose Issue uses the
     * unknown-error key with the argument "42".
     */
    public static ExchangeDatabaseCheckerError fromCode(int code) {
        for (ExchangeDatabaseCheckerError error : BUILTIN) {
            if (error.getCode() == code) {
                return error;
            }
        }

        return new ExchangeDatabaseCheckerError(
                Optional.of(Issue.error("exchange.database.checker.unknown.error.0", new String[]{String.valueOf(code)})),
                code
        );
    }
}
