/*
 * Unchecked, message-less exception thrown when the agent returns no latest scan id.
 */
package com.jalvelio.service.datastore;

public class DataStoreNoIndexException extends RuntimeException {
}
