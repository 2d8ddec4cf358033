/*
 * Access mode contract: a desired-access mask, a system-security flag and two upgrade steps.
 */
package com.jalvelio.disk.win32;

interface FileAccess {
    public abstract int getDesiredAccess();

    public abstract boolean isSystemSecurityDesired();

    public abstract FileAccess withData();

    public abstract FileAccess withSystemSecurity();
}
