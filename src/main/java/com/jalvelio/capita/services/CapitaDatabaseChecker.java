/*
 * Contract for checking a named database over a JDBC connection: an empty result means success,
 * otherwise the Error renders its own message.
 */
package com.jalvelio.capita.services;

import com.jalvelio.common.StringResource;

import java.sql.Connection;
import java.util.Optional;

interface CapitaDatabaseChecker {
    interface Error {
        String translate(StringResource stringResource);

        default Optional<Throwable> getCause() {
            return Optional.empty();
        }
    }

    Optional<Error> checkDatabase(Connection connection, String databaseName);
}
