package com.jalvelio.disk.win32;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Decides for a reparse point whether its reparse data is backed up as such, from the Microsoft
 * and third-party whitelists of the settings, and whether a reparse point is excluded from the
 * backup altogether by the exclude list.
 */
public class BackupReparseDataSupport {

    private final List<ReparseIdMatcher> microsoftWhitelist;
    private final List<ThirdPartyReparseIdMatcher> thirdPartyWhitelist;
    private final List<ReparseIdMatcher> excludeList;

    public BackupReparseDataSupport(List<ReparseIdMatcher> microsoftWhitelist,
                                    List<ThirdPartyReparseIdMatcher> thirdPartyWhitelist,
                                    List<ReparseIdMatcher> excludeList) {
        // Copied into immutable lists, so later changes to the caller's lists have no effect. Null
        // lists and null elements are rejected.
        this.microsoftWhitelist = ImmutableList.copyOf(Preconditions.checkNotNull(microsoftWhitelist, "microsoftWhitelist"));
        this.thirdPartyWhitelist = ImmutableList.copyOf(Preconditions.checkNotNull(thirdPartyWhitelist, "thirdPartyWhitelist"));
        this.excludeList = ImmutableList.copyOf(Preconditions.checkNotNull(excludeList, "excludeList"));
    }

    /**
     * True when the reparse data of a Microsoft tag is to be backed up.
     */
    public boolean backupMicrosoftReparseData(ReparseTag tag) {
        // An empty whitelist matches no tag, so nothing is backed up as such.
        return microsoftWhitelist.stream().anyMatch(m -> m.matches(tag.getValue()));
    }

    /**
     * True when the reparse data of a third-party tag with the given GUID is to be backed up.
     */
    public boolean backupThirdPartyReparseData(ReparseTag tag, GUID guid) {
        // The GUID goes to every matcher unchanged, and withTag matchers ignore it.
        return thirdPartyWhitelist.stream().anyMatch(m -> m.matches(tag.getValue(), guid));
    }

    /**
     * True when the exclude list matches the tag, so the reparse point is left out of the backup.
     */
    public boolean isReparsePointExcluded(ReparseTag tag) {
        // An empty exclude list excludes nothing.
        return excludeList.stream().anyMatch(m -> m.matches(tag.getValue()));
    }

    /**
     * Matches a reparse tag. ALL and NONE are singletons, so parsers compare against them by
     * identity.
     */
    public interface ReparseIdMatcher {

        ReparseIdMatcher ALL = tag -> true;

        ReparseIdMatcher NONE = tag -> false;

        boolean matches(int tag);

        /**
         * Gives a TagMatcher, which compares equal for equal tags, while the lambdas compare only
         * by identity.
         */
        static ReparseIdMatcher withTag(int tag) {
            return new TagMatcher(tag);
        }
    }

    /**
     * Matches a third-party reparse tag together with the GUID of its reparse data.
     */
    public interface ThirdPartyReparseIdMatcher {

        ThirdPartyReparseIdMatcher ALL = (tag, guid) -> true;

        ThirdPartyReparseIdMatcher NONE = (tag, guid) -> false;

        boolean matches(int tag, GUID guid);

        static ThirdPartyReparseIdMatcher withTag(int tag) {
            // The GUID plays no part in the result.
            return (t, guid) -> t == tag;
        }

        static ThirdPartyReparseIdMatcher withGuid(GUID guid) {
            Preconditions.checkNotNull(guid, "guid");
            // The tag plays no part; a null GUID argument never matches, because equals returns
            // false for null.
            return (tag, g) -> guid.equals(g);
        }

        /**
         * Matches when both match. When either is NONE the result is NONE, and ALL gives the
         * other one, so the singletons survive combining.
         */
        default ThirdPartyReparseIdMatcher and(ThirdPartyReparseIdMatcher other) {
            if (this == NONE || other == NONE) {
                return NONE;
            }
            if (this == ALL) {
                return other;
            }
            if (other == ALL) {
                return this;
            }
            // Evaluated left to right, so other is not called when this one fails.
            return (tag, guid) -> this.matches(tag, guid) && other.matches(tag, guid);
        }
    }

    /**
     * Equality by tag value lets two matchers for the same tag compare equal.
     */
    private static final class TagMatcher implements ReparseIdMatcher {
        private final int tag;

        TagMatcher(int tag) {
            this.tag = tag;
        }

        @Override
        public boolean matches(int tag) {
            return this.tag == tag;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TagMatcher && ((TagMatcher) o).tag == tag;
        }

        @Override
        public int hashCode() {
            return Objects.hash(tag);
        }

        @Override
        public String toString() {
            // Hex without padding; tag 0x1A prints as ReparseIdMatcher[0x1a].
            return "ReparseIdMatcher[0x" + Integer.toHexString(tag) + "]";
        }
    }
}
