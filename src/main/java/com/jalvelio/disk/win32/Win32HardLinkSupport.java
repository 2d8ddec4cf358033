/*
 * HardLinkSupport for Windows that recovers a hard link from an entry's extra map by delegating to
 * Win32HardLink.from.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.scan.HardLink;

import java.util.Optional;

public class Win32HardLinkSupport implements HardLinkSupport {

    @Override
    public Optional<HardLink> from(ExtraMap extraMap) {

        return Win32HardLink.from(extraMap);
    }
}
