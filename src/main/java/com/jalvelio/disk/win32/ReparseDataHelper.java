package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.util.Optional;

/**
 * Provides assistance with {@link ReparseData}.
 *
 */
public class ReparseDataHelper {

    static final String VOLUME_PREFIX = "\\??\\Volume{";
    static final String REPARSE_SUB_ABSOLUTE_PREFIX = "\\??\\";

    /**
     * True only for Microsoft mount-point tags whose substitute name starts with the volume
     * prefix, so plain directory junctions are not counted.
     */
    static boolean isMountPoint(ReparseData reparseData) {
        ReparseTag reparseTag = reparseData.getReparseTag();
        if (reparseTag.isMicrosoft() && reparseTag.isMountPoint()) {
            ReparseInfo reparseInfo = reparseData.getReparseInfo();
            Optional<String> substituteName = reparseInfo.getSubstituteName();
            // getSubstituteName is never empty for mount-point tags, which is why get() is called
            // directly here.
            return substituteName.get().startsWith(VOLUME_PREFIX);
        }
        return false;
    }

    /**
     * Gets the symbolic link substitute path from symbolic link's extra map.
     */
    public static Optional<String> getReparseSymbolicLinkSubstitute(ExtraMap extraMap) {
        // Empty when there is no reparse entry, the tag is not a Microsoft symbolic link, or
        // nothing matches.
        return Optional.ofNullable(extraMap.get("WIN32_REPARSE_POINT"))
            .map(ExtraData::getData)
            .map(ReparseData::new)
            .filter(reparseData -> {
                ReparseTag tag = reparseData.getReparseTag();
                return tag.isMicrosoft() && tag.isSymbolicLink();
            })
            .map(ReparseData::getReparseInfo)
            .flatMap(ReparseInfo::getSubstituteName);
    }

    /**
     * Tests if {@link ExtraMap} contains symbolic link data.
     */
    public static boolean isSymbolicLink(ExtraMap extraMap) {
        // Checks only the tag bits, not the Microsoft bit, unlike
        // getReparseSymbolicLinkSubstitute.
        return Optional.ofNullable(extraMap.get("WIN32_REPARSE_POINT"))
            .map(ExtraData::getData)
            .map(ReparseData::new)
            .map(ReparseData::getReparseTag)
            .map(ReparseTag::isSymbolicLink)
            .orElse(false);
    }
}
