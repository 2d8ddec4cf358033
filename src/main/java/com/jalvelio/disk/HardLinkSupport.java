/*
 * Builds a HardLink from extra data; disabled returns empty for any extra map.
 */
package com.jalvelio.disk;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.HardLink;

import java.util.Optional;

public interface HardLinkSupport {
    
    public static HardLinkSupport disabled = (extraMap) -> Optional.empty();       
    
    Optional<HardLink> from(ExtraMap extra);
}
