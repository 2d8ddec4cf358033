package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.COM.Unknown;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

/**
 * Java wrapper over a native IVssAsync object, as handed back by the asynchronous
 * IVssBackupComponents calls. The methods are called through the COM vtable of the object, whose
 * slots after the three IUnknown ones are Cancel, Wait and QueryStatus. The wrapper owns one
 * reference, released by close().
 */
class VssAsync implements AutoCloseable {

    /**
     * Status codes reported by QueryStatus.
     */
    static final int VSS_S_ASYNC_PENDING = 0x00042309;
    static final int VSS_S_ASYNC_FINISHED = 0x0004230A;
    static final int VSS_S_ASYNC_CANCELLED = 0x0004230B;

    /**
     * Slots 0 to 2 are QueryInterface, AddRef and Release of IUnknown. A wrong index calls a
     * different method.
     */
    private static final int VTBL_CANCEL = 3;
    private static final int VTBL_WAIT = 4;
    private static final int VTBL_QUERY_STATUS = 5;

    private final StringResource strRes;
    private final int timeout;
    private AsyncObject async;

    VssAsync(StringResource strRes, long handle, int timeout) {
        // A zero handle is rejected here, so pointer() never wraps a null interface.
        Preconditions.checkArgument(handle != 0L, "async handle may not be null");
        this.strRes = strRes;
        this.async = new AsyncObject(new Pointer(handle));
        this.timeout = timeout;
    }

    int getTimeout() {
        return timeout;
    }

    /**
     * Asks the operation to stop. Returns the HRESULT; VSS_S_ASYNC_FINISHED means it had already
     * finished.
     */
    public int cancel() {
        return invoke(VTBL_CANCEL, new Object[]{ pointer() });
    }

    /**
     * Waits up to the timeout for the operation to end and returns the HRESULT of the wait.
     */
    public int waitFor() {
        return invoke(VTBL_WAIT, new Object[]{ pointer(), new WinDef.DWORD(timeout) });
    }

    /**
     * Returns the HRESULT of the query; on success status receives the state of the operation
     * (VSS_S_ASYNC_PENDING, VSS_S_ASYNC_FINISHED, VSS_S_ASYNC_CANCELLED or the failure code).
     */
    public int queryStatus(IntByReference status) {
        // The status goes to the IntByReference; the reserved third argument is always NULL.
        return invoke(VTBL_QUERY_STATUS, new Object[]{ pointer(), status, Pointer.NULL });
    }

    /**
     * Waits for the operation and throws when the wait, the query or the operation itself
     * failed, or when it is still pending after the timeout. A cancelled operation is reported
     * as its status code.
     *
     * @param function name of the VSS call that started the operation, used in the message
     * @return the final status, VSS_S_ASYNC_FINISHED or VSS_S_ASYNC_CANCELLED
     */
    public int waitForCompletion(String function) {
        int hr = waitFor();
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, function, hr);
        }
        IntByReference status = new IntByReference();
        hr = queryStatus(status);
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, function, hr);
        }
        // The query can succeed while the operation itself failed, so the status gets its own
        // check.
        int result = status.getValue();
        if (W32Errors.FAILED(result)) {
            throw VssErrors.resolveVSS(strRes, function, result);
        }
        if (result == VSS_S_ASYNC_PENDING) {
            // The wait ran out while the operation still runs: it is cancelled so that the
            // backup components object can be released safely.
            cancel();
            // The result of cancel() is ignored. The caller always sees VSS_E_UNEXPECTED, not a
            // timeout code.
            throw VssErrors.resolveVSS(strRes, function, VssErrors.VSS_E_UNEXPECTED);
        }
        return result;
    }

    private Pointer pointer() {
        Preconditions.checkState(async != null, "async object already released");
        return async.getPointer();
    }

    private int invoke(int vtableIndex, Object[] args) {
        // Calls after close() throw IllegalStateException instead of calling through a released
        // pointer.
        Preconditions.checkState(async != null, "async object already released");
        return async.invoke(vtableIndex, args);
    }

    @Override
    public void close() {
        if (async != null) {
            try {
                // async is nulled even if Release throws. A second close() then does nothing, and
                // other calls throw IllegalStateException.
                async.Release();
            } finally {
                async = null;
            }
        }
    }

    /**
     * Gives this class access to the vtable calls of the COM object.
     */
    private static final class AsyncObject extends Unknown {

        AsyncObject(Pointer pointer) {
            super(pointer);
        }

        /**
         * The wrapper that lets the outer class call _invokeNativeInt.
         */
        int invoke(int vtableIndex, Object[] args) {
            return _invokeNativeInt(vtableIndex, args);
        }
    }
}
