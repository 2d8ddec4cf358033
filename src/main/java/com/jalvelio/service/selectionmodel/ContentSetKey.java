/*
 * Names the kinds of selection content, used as keys in file and content maps.
 */
package com.jalvelio.service.selectionmodel;

public enum ContentSetKey {
    BACKUP_SET,
    EXCLUSIONS,
    FILTERS,
    LOCK_DOWN,
    PROFILED,
    PROFILED_LOCK_DOWN,
    ENVIRONMENT,
    PROFILE_LIST,
    REGISTRY_EXCLUSION_LIST,
    USER_SETTINGS,
    SQL_METADATA
}
