package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.Pointer;

/**
 * Entry point of the VSS api for one thread: initializes COM with the security VSS needs and
 * creates backup components objects. close() uninitializes COM again, so an instance must be used
 * and closed on the thread that created it.
 */
class VssApi implements AutoCloseable {

    /**
     * The exported factory of vssapi.dll; CreateVssBackupComponents in the SDK header is an inline
     * call of it.
     */
    private static final String CREATE_BACKUP_COMPONENTS = "CreateVssBackupComponentsInternal";

    /**
     * The exported factory behind CreateVssExamineWriterMetadata of the SDK header.
     */
    private static final String CREATE_EXAMINE_WRITER_METADATA = "CreateVssExamineWriterMetadataInternal";

    private final Win32Services win32;
    /**
     * This is set only after CoInitialize succeeds, so close() balances only what this instance
     * initialized.
     */
    private boolean comInitialized;

    VssApi(Win32Services win32) {
        this.win32 = win32;
    }

    Win32Services getWin32Services() {
        return win32;
    }

    /**
     * Initializes COM for the calling thread and sets the process security. A security already set
     * by an earlier call (RPC_E_TOO_LATE) is accepted.
     *
     * @return the HRESULT of the first failing call, or S_OK
     */
    public int initialize() {
        int hr = win32.CoInitialize();
        if (W32Errors.FAILED(hr)) {
            return hr;
        }
        // This is set before the security call, so a failed CoInitializeSecurity still gets its
        // CoUninitialize in close().
        comInitialized = true;
        hr = win32.CoInitializeSecurity();
        // RPC_E_TOO_LATE means the process security was already set by an earlier call, which is
        // accepted here.
        if (hr == WinError.RPC_E_TOO_LATE) {
            return WinError.S_OK.intValue();
        }
        return hr;
    }

    /**
     * Creates a backup components object. The caller owns it and must release it.
     *
     * @param strRes string resource for the messages of its errors
     * @param timeout wait in milliseconds for its asynchronous operations
     * @return the new object
     */
    public VssBackupComponents createBackupComponents(StringResource strRes, int timeout) {
        PointerByReference backup = new PointerByReference();
        // The export is looked up by name on each call. The PointerByReference receives the new
        // interface pointer.
        Function create = NativeLibrary.getInstance("vssapi").getFunction(CREATE_BACKUP_COMPONENTS);
        int hr = create.invokeInt(new Object[]{ backup });
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, CREATE_BACKUP_COMPONENTS, hr);
        }
        return new VssBackupComponents(strRes, win32, new VssObjectPropertiesFactory(strRes),
                Pointer.nativeValue(backup.getValue()), timeout);
    }

    /**
     * Creates an examine writer metadata object from a writer metadata document saved earlier. The
     * caller owns it and must release it with {@link Win32Services#releaseComObject(long)}.
     *
     * @param strRes string resource for the messages of its errors
     * @param xml the writer metadata document
     * @return the new object
     */
    public VssExamineWriterMetadata createExamineWriterMetadata(StringResource strRes, String xml) {
        PointerByReference metadata = new PointerByReference();
        long bstrXml = win32.stringToBstr(xml);
        int hr;
        try {
            Function create = NativeLibrary.getInstance("vssapi").getFunction(CREATE_EXAMINE_WRITER_METADATA);
            hr = create.invokeInt(new Object[]{ new Pointer(bstrXml), metadata });
        }
        finally {
            // The BSTR is freed whether or not the call throws. hr is read only after this.
            win32.releaseBstr(bstrXml);
        }
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, CREATE_EXAMINE_WRITER_METADATA, hr);
        }
        return new VssExamineWriterMetadata(win32, Pointer.nativeValue(metadata.getValue()));
    }

    @Override
    public void close() {
        // The flag is cleared before the call, so a second close() never uninitializes twice, even
        // if CoUninitialize throws.
        if (comInitialized) {
            comInitialized = false;
            win32.CoUninitialize();
        }
    }
}
