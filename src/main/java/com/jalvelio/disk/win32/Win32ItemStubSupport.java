/*
 * Spring component that keeps the shared StringResource and builds Win32ItemStubControl objects
 * for whichever disk API a caller passes.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates {@link Win32ItemStubControl} instances for a disk API.
 */
@Component
public class Win32ItemStubSupport
{
    private final StringResource strRes;

    @Autowired
    Win32ItemStubSupport(StringResource strRes)
    {
        this.strRes = strRes;
    }

    /**
     * Each call returns a new control bound to the given API.
     */
    public Win32ItemStubControl createControl(Win32DiskApi diskApi)
    {
        return new Win32ItemStubControl(strRes, diskApi);
    }
}
