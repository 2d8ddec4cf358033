package com.talrotro.security.win32;

import com.jalvelio.common.NativeUtils;

/**
 * WinTrust wrapper library, allows calling methods that verify trust on Windows.
 */
class WinTrust
{
    /**
     * The native methods below resolve against this library, so it must load before any of them is
     * called.
     */
    static
    {
        NativeUtils.loadWindowsLibrary("a5native");
    }

    /**
     * Creates a new WINTRUST_DATA structure for use with WINTRUST_FILE_INFO.
     *
     * @param fileName path of the file.
     *
     * @return handle to the new structure. A zero indicates failure.
     */
    static native long NewWinTrustData(final String fileName);

    /**
     * Verifies the trust for a file.
     *
     * @param trustData handle to a new WINTRUST_DATA structure for use with WINTRUST_FILE_INFO.
     *
     * @return the result of the verification.
     */
    static native int WinVerifyTrust(final long trustData);

    /**
     * Deletes a handle to the new WINTRUST_DATA structure for use with WINTRUST_FILE_INFO.
     *
     * @param trustData handle to the new WINTRUST_DATA structure for use with WINTRUST_FILE_INFO.
     */
    static native void FreeWinTrustData(final long trustData);

    /**
     * Gets the certificate's common name.
     *
     * @param trustData handle to the new WINTRUST_DATA structure for use with WINTRUST_FILE_INFO.
     *
     * @return the common name of the signer.
     */
    static native String GetSignerName(final long trustData);
}
