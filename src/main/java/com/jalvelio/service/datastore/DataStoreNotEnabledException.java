/*
 * Unchecked, message-less exception thrown when the agent service reports it is disabled.
 */
package com.jalvelio.service.datastore;

public class DataStoreNotEnabledException extends RuntimeException {
}
