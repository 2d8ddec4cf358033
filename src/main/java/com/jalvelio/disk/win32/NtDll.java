package com.jalvelio.disk.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface NtDll extends StdCallLibrary {

    /**
     * Loads ntdll through JNA, separately from the function-pointer route used in Win32NtDll.
     */
    NtDll INSTANCE = Native.load("NtDll", NtDll.class, W32APIOptions.UNICODE_OPTIONS);

    /**
     * This is a SYSTEM_INFORMATION_CLASS value passed as the first argument below.
     */
    int SystemTimeOfDayInformation = 3;

    //ntdll:
    //NTSTATUS NtQuerySystemInformation(
    //  [in]            SYSTEM_INFORMATION_CLASS SystemInformationClass,
    //  [in, out]       PVOID                    SystemInformation,
    //  [in]            ULONG                    SystemInformationLength,
    //  [out, optional] PULONG                   ReturnLength
    //);
    int NtQuerySystemInformation(int SystemInformationClass, Pointer SystemInformation, WinDef.ULONG SystemInformationLength, WinDef.ULONGByReference ReturnLength);

}
