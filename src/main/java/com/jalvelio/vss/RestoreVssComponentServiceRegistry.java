/*
 * Holds the restore component services given at construction and hands out that same list. Nothing
 * is copied, so any change the owner makes to the list shows through the getter.
 */
package com.jalvelio.vss;

import java.util.List;

public class RestoreVssComponentServiceRegistry {

    private final List<RestoreVssComponentService> restoreVssComponentServiceList;

    public RestoreVssComponentServiceRegistry(List<RestoreVssComponentService> restoreVssComponentServiceList) {
        this.restoreVssComponentServiceList = restoreVssComponentServiceList;
    }

    public List<RestoreVssComponentService> getRestoreVssComponentServiceList() {
        return restoreVssComponentServiceList;
    }
}
