/*
 * Classifies log files by name and, for dated kinds, reads the timestamp written into the name.
 * Each constant supplies its own prefix and flags, and every constant except UNKNOWN matches
 * through matchWithPrefixAndSuffix, which compares without regard to case and ignores a trailing
 * rotation number. Dated constants parse through parseLogDate; the others throw
 * UnsupportedOperationException, so callers must check isDated before calling parseDate. UNKNOWN
 * accepts a .log name only when no other constant claims it, so adding a constant narrows what
 * UNKNOWN accepts.
 */
package com.jalvelio.dto.log;

import com.google.common.base.CharMatcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;

public enum LogType {
    /**
     * Summarisable and dated, like ROLLUP, RESTORE, SCAN_ANALYSIS, ARCHIVE and IMPORT; UPDATE and
     * INSTALL are dated but not summarisable.
     */
    BACKUP {
        private static final String PREFIX = "Backup";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return true;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return true;
        }

        @Override
        public Instant parseDate(String filename) throws ParseException {
            return parseLogDate(filename, PREFIX);
        }
    },
    ROLLUP {
        private static final String PREFIX = "Rollup";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return true;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return true;
        }

        @Override
        public Instant parseDate(String filename) throws ParseException {
            return parseLogDate(filename, PREFIX);
        }
    },
    RESTORE {
        private static final String PREFIX = "Restore";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return true;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return true;
        }

        @Override
        public Instant parseDate(String filename) throws ParseException {
            return parseLogDate(filename, PREFIX);
        }
    },
    /**
     * With the prefix "Scan", any .log name starting with scan, in any case, is classed here.
     */
    SCAN_ANALYSIS {
        private static final String PREFIX = "Scan";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return true;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return true;
        }

        @Override
        public Instant parseDate(String filename) throws ParseException {
            return parseLogDate(filename, PREFIX);
        }
    },
    ARCHIVE {
        private static final String PREFIX = "Archive";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return true;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return true;
        }

        @Override
        public Instant parseDate(String filename) throws ParseException {
            return parseLogDate(filename, PREFIX);
        }
    },
    UPDATE {
        private static final String PREFIX = "Update";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return false;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return true;
        }

        @Override
        public Instant parseDate(String filename) throws ParseException {
            return parseLogDate(filename, PREFIX);
        }
    },
    INSTALL {
        private static final String PREFIX = "Install";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return false;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return true;
        }

        @Override
        public Instant parseDate(String filename) throws ParseException {
            return parseLogDate(filename, PREFIX);
        }
    },
    /**
     * SERVICE, UI and UI_ACCESS carry no timestamp, so they are neither dated nor summarisable.
     * Their lowercase prefixes make no difference to matching, because both sides are lowercased.
     */
    SERVICE {
        private static final String PREFIX = "service";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return false;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return false;
        }

        @Override
        public Instant parseDate(String filename) {
            throw new UnsupportedOperationException();
        }
    },
    UI {
        private static final String PREFIX = "ui";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return false;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return false;
        }

        @Override
        public Instant parseDate(String filename) {
            throw new UnsupportedOperationException();
        }
    },
    /**
     * "fsaccess" does not begin with "ui", so names of this kind are not also claimed by UI.
     */
    UI_ACCESS {
        private static final String PREFIX = "fsaccess";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return false;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return false;
        }

        @Override
        public Instant parseDate(String filename) {
            throw new UnsupportedOperationException();
        }
    },
    IMPORT {
        private static final String PREFIX = "Import";

        @Override
        public String getPrefix() {
            return PREFIX;
        }

        @Override
        public boolean isSummarisable() {
            return true;
        }

        @Override
        public boolean match(String filename) {
            return matchWithPrefixAndSuffix(filename, PREFIX, LOG_SUFFIX);
        }

        @Override
        public boolean isDated() {
            return true;
        }

        @Override
        public Instant parseDate(String filename) throws ParseException {
            return parseLogDate(filename, PREFIX);
        }
    },
    UNKNOWN {
        @Override
        public String getPrefix() {
            return "";
        }

        @Override
        public boolean isSummarisable() {
            return false;
        }

        @Override
        public boolean match(String filename) {
            // Unlike matchWithPrefixAndSuffix, no trailing digits are trimmed here, so a rotated
            // name such as "notes.log.1" fails the suffix test and is not UNKNOWN.
            final String name = filename.toLowerCase();
            if (!name.endsWith(LOG_SUFFIX)) {
                return false;
            }
            // Skipping this constant keeps UNKNOWN.match from calling itself without end; the
            // first other type that matches ends the loop with false.
            for (final LogType type : LogType.values()) {
                if ((type != this) && type.match(name)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isDated() {
            return false;
        }

        @Override
        public Instant parseDate(String filename) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Lowercase, which matters because every comparison is made against a name that has already
     * been lowercased.
     */
    private static final String LOG_SUFFIX = ".log";

    public abstract String getPrefix();

    public abstract boolean isSummarisable();

    public abstract boolean match(String filename);

    public abstract boolean isDated();

    /**
     * Dated constants throw ParseException when the text after the prefix is not a timestamp; the
     * others throw UnsupportedOperationException instead.
     */
    public abstract Instant parseDate(String filename) throws ParseException;

    /**
     * Takes the characters from the end of the prefix up to the first dot and parses them as
     * yyyyMMddHHmmss in the JVM's default time zone. The prefix is skipped by length alone, and
     * its case is not checked. For "Backup", fourteen digits and ".log", the fourteen digits are
     * parsed. A name with nothing between prefix and dot gives a ParseException. With no dot at
     * all, indexOf returns -1 and substring throws StringIndexOutOfBoundsException, so only names
     * that matched should be passed.
     */
    private static Instant parseLogDate(final String filename, final String prefix) throws ParseException {
        final String text = filename.substring(prefix.length(), filename.indexOf("."));
        // Each call creates its own SimpleDateFormat, because instances hold mutable parsing state
        // and are not thread-safe.
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(text).toInstant();
    }

    /**
     * Lowercases the name. When it ends in a digit, strips every trailing digit and then any
     * trailing dots before testing the prefix and the .log suffix. Example: "Backup123.log.2"
     * becomes "backup123.log.2", then "backup123.log.", then "backup123.log", which starts with
     * "backup" and ends with ".log", so BACKUP matches.
     */
    private static boolean matchWithPrefixAndSuffix(String filename, String prefix, String suffix) {
        String name = filename.toLowerCase();
        CharMatcher digits = CharMatcher.inRange('0', '9');
        // The isEmpty test guards charAt; a name made only of digits trims down to nothing and
        // then fails the prefix test.
        if (!name.isEmpty() && digits.matches(name.charAt(name.length() - 1))) {
            name = digits.trimTrailingFrom(name);
            name = CharMatcher.is('.').trimTrailingFrom(name); // strip the dots left before the trailing number
        }
        return name.startsWith(prefix.toLowerCase()) && name.endsWith(suffix);
    }
}
