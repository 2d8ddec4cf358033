/*
 * Treats an item as a hard link when either the Windows or the Unix hard-link key is present; the
 * values are not inspected.
 */
package com.jalvelio.disk;

import com.jalvelio.common.extra.ExtraMap;

public class HardLinkInfo {

    public static boolean isHardLink(ExtraMap extraMap) {
        return extraMap.containsKey(ExtraDataKeys.WIN32_HARD_LINK_ID)
                || extraMap.containsKey(ExtraDataKeys.UNIX_HARDLINK_INFO);
    }
    
}
