/*
 * Shared file-name extension constant for the lookup files.
 */
package com.jalvelio.indexio;

public interface PreviousIndexIdLookupMetaInfo {
    String EXTENSION = "index.lookup";
}
