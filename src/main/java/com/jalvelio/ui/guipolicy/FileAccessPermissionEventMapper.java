/*
 * Renders a file permission event as timestamp, actions, quoted path and nominal outcome, followed
 * by the location.
 */
package com.jalvelio.ui.guipolicy;

import java.io.FilePermission;

class FileAccessPermissionEventMapper extends AbstractPermissionEventMapper<FilePermission> {

    @Override
    public String apply(PermissionEvent<? extends FilePermission> e) {

        StringBuilder sb = new StringBuilder();
        appendTimestamp(sb);

        sb.append(e.getPermission().getActions());
        sb.append(" access to \"").append(e.getPermission().getName()).append("\" ");
        // For example, "read" nominally denied but actually allowed yields: read access to "x"
        // would be denied.
        if (e.isNominallyAllowed() != e.isActuallyAllowed()) {
            sb.append("would be ");
        }
        sb.append(e.isNominallyAllowed() ? "allowed" : "denied");
        appendLocation(sb, e);
        return sb.toString();
    }
}
