/*
 * Joins HTTP client supply and connection settings into one interface with no added members.
 */
package com.jalvelio.cloud;

public interface ConnectionService extends ConnectionProvider, ConnectionContext {
}
