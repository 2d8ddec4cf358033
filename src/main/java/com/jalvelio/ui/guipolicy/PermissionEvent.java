package com.jalvelio.ui.guipolicy;

import java.security.Permission;

/**
 * One permission check: the permission, its nominal and actual outcome, and its stack trace.
 */
public interface PermissionEvent<PERMISSION extends Permission> {
    PERMISSION getPermission();

    boolean isNominallyAllowed();

    boolean isActuallyAllowed();

    StackTrace getStackTrace();
}
