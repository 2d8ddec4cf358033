/*
 * Creates native VSS property objects and wraps each handle in a class that releases it on close.
 * Each factory method passes a one-element array to a native constructor. When the status fails,
 * it throws what VssErrors.resolveVSS produces, using a function name looked up in strRes;
 * otherwise it wraps the returned handle. The three wrappers share one close pattern: release
 * once, then set the handle to zero so that later calls do nothing.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.sun.jna.platform.win32.W32Errors;

class VssObjectPropertiesFactory {

    /**
     * Supplies both the localized function names and the error message text.
     */
    private final StringResource strRes;

    VssObjectPropertiesFactory(StringResource strRes) {
        this.strRes = strRes;
    }

    private native static int NewObjectProp(long[] handleOut);

    private native static int NewSnapshotProp(long[] handleOut);

    private native static int NewProviderProp(long[] handleOut);

    VssObjectProp newObjectProp() {
        long[] handleOut = new long[1];
        int hr = NewObjectProp(handleOut);
        // A failed status throws before any wrapper is built, and resolveVSS may itself throw
        // OutOfMemoryError instead of returning.
        if (W32Errors.FAILED(hr))
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssobjectpropertiesfactory.newobjectprop"), hr);

        return new VssObjectProp(handleOut[0]);
    }

    VssSnapshotProp newSnapshotProp() {
        long[] handleOut = new long[1];
        int hr = NewSnapshotProp(handleOut);
        if (W32Errors.FAILED(hr))
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssobjectpropertiesfactory.newsnapshotprop"), hr);

        return new VssSnapshotProp(handleOut[0]);
    }

    /**
     * Unlike the other two factory methods, this one is declared to return the interface rather
     * than its concrete class.
     */
    VssObjectPropertiesHolder newProviderProp() {
        long[] handleOut = new long[1];
        int hr = NewProviderProp(handleOut);
        if (W32Errors.FAILED(hr))
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssobjectpropertiesfactory.newproviderprop"), hr);

        return new VssProviderProp(handleOut[0]);
    }

    /**
     * A generic properties object: its type and embedded object handle are asked of the native
     * side on each call.
     */
    static class VssObjectProp implements VssObjectPropertiesHolder {

        private long handle;

        VssObjectProp(long handle) {
            this.handle = handle;
        }

        private native static int GetObjectType(long handle);

        private native static long GetObjectHandle(long handle);

        private native static void Release(long handle);

        long getHandle() {
            return handle;
        }

        @Override
        public VssObjectType getObjectType() {
            // fromCode throws IllegalStateException if the native code matches no VssObjectType.
            return VssObjectType.fromCode(GetObjectType(handle));
        }

        @Override
        public long getObjectHandle() {
            // Returns a handle obtained from the native object, whereas the snapshot and provider
            // wrappers return their own handle.
            return GetObjectHandle(handle);
        }

        @Override
        public void close() {
            // The zero check makes close safe to repeat. The finally clears the handle even if
            // Release throws, so a second close never releases it again.
            if (handle != 0) {
                try {
                    Release(handle);
                } finally {
                    handle = 0;
                }
            }
        }
    }

    /**
     * The type is fixed as snapshot, and the object handle is this wrapper's own handle.
     */
    static class VssSnapshotProp implements VssObjectPropertiesHolder {

        private long handle;

        VssSnapshotProp(long handle) {
            this.handle = handle;
        }

        private native static void Release(long handle);

        long getHandle() {
            return handle;
        }

        @Override
        public VssObjectType getObjectType() {
            return VssObjectType.VSS_OBJECT_SNAPSHOT;
        }

        @Override
        public long getObjectHandle() {
            return handle;
        }

        @Override
        public void close() {
            if (handle != 0) {
                try {
                    Release(handle);
                } finally {
                    handle = 0;
                }
            }
        }
    }

    /**
     * The type is fixed as provider, and the object handle is this wrapper's own handle.
     */
    static class VssProviderProp implements VssObjectPropertiesHolder {

        private long handle;

        VssProviderProp(long handle) {
            this.handle = handle;
        }

        private native static void Release(long handle);

        long getHandle() {
            return handle;
        }

        @Override
        public VssObjectType getObjectType() {
            return VssObjectType.VSS_OBJECT_PROVIDER;
        }

        @Override
        public long getObjectHandle() {
            return handle;
        }

        @Override
        public void close() {
            if (handle != 0) {
                try {
                    Release(handle);
                } finally {
                    handle = 0;
                }
            }
        }
    }
}
