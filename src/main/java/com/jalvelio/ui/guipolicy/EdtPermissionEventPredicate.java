package com.jalvelio.ui.guipolicy;

import java.awt.EventQueue;
import java.security.Permission;
import java.util.function.Predicate;

/**
 * A filter for passing along EDT useful events only.
 */
class EdtPermissionEventPredicate implements Predicate<PermissionEvent<? extends Permission>> {

    @Override
    public boolean test(PermissionEvent<? extends Permission> permissionEvent) {
        // Ignores the event itself and passes it only when the check runs on the AWT event
        // dispatch thread.
        return EventQueue.isDispatchThread();
    }
}
