package com.jalvelio.vss.win32;

import com.jalvelio.common.NativeUtils;

class Win32VssApiService {
    static {
        // The native library loads once, when this class is first initialised, so before any API
        // built here is used.
        NativeUtils.loadWindowsLibrary("a5native");
    }

    /**
     * Constructs a new {@link VssApi} instance.
     * @return the new {@link VssApi}
     */
    public VssApi newApi() {
        return new VssApi(Win32Services.INSTANCE);
    }
}
