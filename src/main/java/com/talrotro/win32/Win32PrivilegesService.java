/*
 * Enables and removes named privileges on the current process's access token through JNA calls to
 * Advapi32 and Kernel32Ex. Each operation opens the process token with adjust rights, looks up the
 * privilege's LUID, writes the requested attribute into a one-entry TOKEN_PRIVILEGES structure,
 * applies it, and then closes the token handle. acquireBackupPrivileges enables a fixed set and
 * leaves it enabled, while acquire returns a Privilege whose close sends SE_PRIVILEGE_REMOVED for
 * that name, which suits try-with-resources. A failing call raises Win32UnhandledException
 * carrying the API name and last-error code.
 */
package com.talrotro.win32;

import static com.sun.jna.platform.win32.WinNT.SE_PRIVILEGE_ENABLED;
import static com.sun.jna.platform.win32.WinNT.SE_PRIVILEGE_REMOVED;
import static com.sun.jna.platform.win32.WinNT.TOKEN_ADJUST_PRIVILEGES;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.win32.Kernel32Ex;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinNT.HANDLEByReference;
import com.sun.jna.platform.win32.WinNT.LUID;
import com.sun.jna.platform.win32.WinNT.LUID_AND_ATTRIBUTES;
import com.sun.jna.platform.win32.WinNT.TOKEN_PRIVILEGES;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class Win32PrivilegesService
{
    private final StringResource strRes;
    private final Advapi32 advapi;
    private final Kernel32Ex kernel;

    @Autowired
    public Win32PrivilegesService(final StringResource strRes)
    {
        // Uses the JNA library singletons; the three-argument constructor accepts other Advapi32
        // and Kernel32Ex instances.
        this(strRes, Advapi32.INSTANCE, Kernel32Ex.INSTANCE);
    }

    public Win32PrivilegesService(final StringResource strRes, final Advapi32 advapi, final Kernel32Ex kernel)
    {
        this.strRes = strRes;
        this.advapi = advapi;
        this.kernel = kernel;
    }

    public void acquireBackupPrivileges() throws Win32UnhandledException
    {
        // All five names share one token handle; the first lookup or adjustment that fails stops
        // the loop and leaves earlier privileges enabled.
        acquirePrivileges("SeBackupPrivilege", "SeRestorePrivilege", "SeSecurityPrivilege", "SeManageVolumePrivilege",
                "SeTakeOwnershipPrivilege");
    }

    void acquirePrivileges(final String... privilegeNames) throws Win32UnhandledException
    {
        // obtain the process's access token
        final HANDLEByReference hToken = new HANDLEByReference();
        if (!advapi.OpenProcessToken(kernel.GetCurrentProcess(), TOKEN_ADJUST_PRIVILEGES, hToken))
            throw new Win32UnhandledException(strRes, "OpenProcessToken", kernel.GetLastError());
        try
        {
            // The single entry is reused for every name, because adjust overwrites its LUID and
            // attributes before each AdjustTokenPrivileges call.
            final TOKEN_PRIVILEGES tokenPrivileges = new TOKEN_PRIVILEGES(1);
            tokenPrivileges.Privileges[0] = new LUID_AND_ATTRIBUTES(new LUID(), new DWORD());
            for (final String privilegeName : privilegeNames)
                adjust(hToken, tokenPrivileges, privilegeName, SE_PRIVILEGE_ENABLED);
        }
        finally
        {
            // Runs on success and on exception, so a failed lookup does not leave the token handle
            // open.
            kernel.CloseHandle(hToken.getValue());
        }
    }

    public Privilege acquire(final String privilegeName) throws Win32UnhandledException
    {
        // Enabling happens before the Privilege object exists, so a failure leaves the caller with
        // nothing to close.
        adjust(privilegeName, SE_PRIVILEGE_ENABLED);
        return new Privilege(privilegeName);
    }

    public class Privilege implements AutoCloseable
    {
        private final String privilegeName;

        Privilege(final String privilegeName)
        {
            this.privilegeName = privilegeName;
        }

        @Override
        public void close() throws Win32UnhandledException
        {
            // Opens a new token handle for the removal, since acquire closed its own before
            // returning.
            adjust(privilegeName, SE_PRIVILEGE_REMOVED);
        }
    }

    private void adjust(final String privilegeName, final int privilegeValue) throws Win32UnhandledException
    {
        // obtain the process's access token
        final HANDLEByReference hToken = new HANDLEByReference();
        if (!advapi.OpenProcessToken(kernel.GetCurrentProcess(), TOKEN_ADJUST_PRIVILEGES, hToken))
            throw new Win32UnhandledException(strRes, "OpenProcessToken", kernel.GetLastError());
        try
        {
            final TOKEN_PRIVILEGES tokenPrivileges = new TOKEN_PRIVILEGES(1);
            tokenPrivileges.Privileges[0] = new LUID_AND_ATTRIBUTES(new LUID(), new DWORD());
            adjust(hToken, tokenPrivileges, privilegeName, privilegeValue);
        }
        finally
        {
            kernel.CloseHandle(hToken.getValue());
        }
    }

    /**
     * A null system name looks the privilege up on the local system, and the LUID is written
     * straight into the shared entry. Passing false as the second AdjustTokenPrivileges argument
     * changes only the listed entry, and the two trailing nulls skip returning the previous state.
     */
    private void adjust(final HANDLEByReference hToken, final TOKEN_PRIVILEGES tokenPrivileges,
            final String privilegeName, final int privilegeValue) throws Win32UnhandledException
    {
        // set the privilege's attributes in the access token
        if (!advapi.LookupPrivilegeValue(null, privilegeName, tokenPrivileges.Privileges[0].Luid))
            throw new Win32UnhandledException(strRes, "LookupPrivilegeValue", kernel.GetLastError());

        tokenPrivileges.Privileges[0].Attributes.setValue(privilegeValue);

        if (!advapi.AdjustTokenPrivileges(hToken.getValue(), false, tokenPrivileges, tokenPrivileges.size(), null, null))
            // ERROR_NOT_ALL_ASSIGNED: 1300 parameter not checked
            throw new Win32UnhandledException(strRes, "AdjustTokenPrivileges", kernel.GetLastError());
    }
}
