package com.jalvelio.network.win32;

import com.jalvelio.common.NetworkService;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Mpr;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winnetwk;

/**
 * Windows network shares through mpr.dll, connected without a drive letter; login impersonates the
 * service's own account on the calling thread until revert, so the shares it connects are used
 * under that thread's token.
 */
public class WindowsNetworkService implements NetworkService {

    private final Mpr mpr;
    private final Advapi32 advapi32;

    public WindowsNetworkService(Mpr mpr, Advapi32 advapi32) {
        this.mpr = mpr;
        this.advapi32 = advapi32;
    }

    /**
     * @return the Win32 result of WNetAddConnection3, ERROR_SUCCESS when this call made the connection
     */
    @Override
    public int connectToNetwork(String networkPath, String username, String password) {
        Winnetwk.NETRESOURCE resource = new Winnetwk.NETRESOURCE();
        resource.dwType = Winnetwk.RESOURCETYPE.RESOURCETYPE_DISK;
        resource.lpRemoteName = networkPath;
        // A null local name connects without a drive letter. Flags 0 leave the connection out of
        // the user profile, so it is not restored at next logon.
        return mpr.WNetAddConnection3(null, resource, password, username, 0);
    }

    /**
     * Open files on the share do not keep it connected.
     */
    @Override
    public int disconnectFromNetwork(String networkPath) {
        // Flags 0 do not touch the profile; force true cancels even with files open.
        return mpr.WNetCancelConnection2(networkPath, 0, true);
    }

    @Override
    public void revert() {
        // Must run on the thread that called login(), since impersonation applies to that thread
        // only.
        if (!advapi32.RevertToSelf()) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
    }

    @Override
    public void login() {
        // Gives the calling thread a copy of the process token, so later share connections are
        // made under it.
        if (!advapi32.ImpersonateSelf(WinNT.SECURITY_IMPERSONATION_LEVEL.SecurityImpersonation)) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
    }

    @Override
    public String getProcessOwnerName() {
        return Advapi32Util.getUserName();
    }
}
