/*
 * Passes an event by its nominal result. Allowed events need acceptAllowed, and denied events need
 * acceptDenied. With both true every event passes, and with both false none does. The actual
 * result is ignored.
 */
package com.jalvelio.ui.guipolicy;

import java.security.Permission;
import java.util.function.Predicate;

/**
 * A filter based on the nominal permission check result.
 */
class ResultPermissionEventPredicate implements Predicate<PermissionEvent<? extends Permission>> {

    private final boolean acceptAllowed;
    private final boolean acceptDenied;

    ResultPermissionEventPredicate(boolean acceptAllowed, boolean acceptDenied) {
        this.acceptAllowed = acceptAllowed;
        this.acceptDenied = acceptDenied;
    }

    @Override
    public boolean test(PermissionEvent<? extends Permission> event) {
        return (acceptAllowed && event.isNominallyAllowed())
                || (acceptDenied && !event.isNominallyAllowed());
    }
}
