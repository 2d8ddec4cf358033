package com.jalvelio.vss.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA bindings for ole32 with a CoInitializeSecurity that takes the security descriptor as a plain
 * pointer and the levels and capabilities as DWORDs, so that NULL and -1 can be passed as they are.
 */
interface Ole32Ex extends Ole32 {

    /**
     * Loaded once, when the interface is first used. The default options map String arguments to
     * the wide-character entry points.
     */
    Ole32Ex INSTANCE = Native.load("ole32", Ole32Ex.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * Authentication level: authenticate, check integrity and encrypt every packet.
     */
    WinDef.DWORD RPC_C_AUTHN_LEVEL_PKT_PRIVACY = new WinDef.DWORD(6);

    /**
     * Impersonation level: the server may impersonate the client on the local system.
     */
    WinDef.DWORD RPC_C_IMP_LEVEL_IMPERSONATE = new WinDef.DWORD(3);

    /**
     * Capability: the thread token is used for each call, so impersonation changes are honoured.
     */
    WinDef.DWORD EOAC_DYNAMIC_CLOAKING = new WinDef.DWORD(0x40);

    //HRESULT CoInitializeSecurity(PSECURITY_DESCRIPTOR pSecDesc, LONG cAuthSvc,
    //    SOLE_AUTHENTICATION_SERVICE *asAuthSvc, void *pReserved1, DWORD dwAuthnLevel,
    //    DWORD dwImpLevel, void *pAuthList, DWORD dwCapabilities, void *pReserved3);
    WinNT.HRESULT CoInitializeSecurity(
            Pointer pSecDesc,
            WinDef.LONG cAuthSvc,
            Pointer asAuthSvc,
            Pointer pReserved1,
            WinDef.DWORD dwAuthnLevel,
            WinDef.DWORD dwImpLevel,
            Pointer pAuthList,
            WinDef.DWORD dwCapabilities,
            Pointer pReserved3);
}
