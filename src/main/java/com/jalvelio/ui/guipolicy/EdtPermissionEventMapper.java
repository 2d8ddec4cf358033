/*
 * Formats any event as a timestamped "Potentially blocking operation in EDT" line followed by its
 * location. The permission itself is not printed.
 */
package com.jalvelio.ui.guipolicy;

import java.security.Permission;

/**
 * An event to string mapper for EDT related events.
 */
class EdtPermissionEventMapper extends AbstractPermissionEventMapper<Permission> {

    @Override
    public String apply(PermissionEvent<? extends Permission> e) {

        StringBuilder sb = new StringBuilder();
        appendTimestamp(sb);

        sb.append("Potentially blocking operation in EDT");
        appendLocation(sb, e);

        return sb.toString();
    }
}
