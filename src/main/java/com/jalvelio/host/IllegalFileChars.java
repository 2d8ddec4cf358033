/*
 * Per-OS sets of characters that may not appear in folder or file names. Each set is exposed
 * through a Found test and its negation, NotFound. Found.in reports whether the given string
 * shares any character with the set.
 */
package com.jalvelio.host;

import com.google.common.base.CharMatcher;

public final class IllegalFileChars {

    public enum ForFolders {

        ON_UNIX('/'),
        ON_MAC('/'),
        /**
         * Windows folders exclude '*' and '?' but not ':', while Windows files below exclude ':'
         * but not '*' or '?'.
         */
        ON_WINDOWS('/','\\',  '"', '<', '>', '|', '*', '?');

        public final Found Found;

        public final NotFound NotFound;

        ForFolders(char... illegalSet) {
            Found = new Found(String.valueOf(illegalSet));
            // NotFound wraps this same Found, so the two always give opposite answers for one
            // input.
            NotFound = new NotFound(Found);
        }
    }

    public enum ForFiles {

        ON_UNIX('/'),
        ON_MAC('/'),
        ON_WINDOWS('/','\\',  ':', '"', '<', '>', '|');

        public final Found Found;

        public final NotFound NotFound;

        ForFiles(char... illegalSet) {
            Found = new Found(String.valueOf(illegalSet));
            NotFound = new NotFound(Found);
        }
    }

    public final static class NotFound {

        private final Found found;

        private NotFound(Found found) {
            this.found = found;
        }

        public boolean in(String fileExclusion) {
            return !this.found.in(fileExclusion);
        }
    }

    public final static class Found {

        private final String illegalSet;

        private Found(String illegalSet) {
            this.illegalSet = illegalSet;
        }

        public boolean in(String fileExclusion) {
            // True when any character of fileExclusion is in the set.
            // ForFiles.ON_WINDOWS.Found.in("a:b") is true, while ON_UNIX gives false; an empty
            // string matches nothing and gives false.
            return CharMatcher.anyOf(fileExclusion).matchesAnyOf(String.valueOf(this.illegalSet));
        }
    }
}
