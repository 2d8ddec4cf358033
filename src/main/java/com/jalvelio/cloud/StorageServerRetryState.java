/*
 * Empty class with no fields or methods of its own.
 */
package com.jalvelio.cloud;

public class StorageServerRetryState {

}
