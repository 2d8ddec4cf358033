package com.jalvelio.wib;

import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Collects the names of scanned nodes that look like dated backup directories; only node entries
 * are inspected, every other scan entry is ignored.
 */
class FindDatedBackupDirectoryNamesVisitor implements ScanEntryVisitor {

    /** check used to filter for strings that imply WIB outputted the directory */
    private final Predicate<CharSequence> check =
            Predicates.contains(Pattern.compile("^Backup [\\d -]+", Pattern.CASE_INSENSITIVE));

    /** List of all directory names on the WIB computer backup dump path that match backup date pattern */
    private final List<String> backupDirectoryNames = Lists.newArrayList();


    /**
     * @return
     * true if not found
     */
    public boolean isEmpty() {
        return backupDirectoryNames.isEmpty();
    }

    /**
     * @return
     * ordered (newer to older based on string collation) directory names whose name suggests WIB dated it
     * @pre !isEmpty()
     */
    public List<String> getOrderedDatedDirectoryNames() {
        Preconditions.checkState(!backupDirectoryNames.isEmpty(), "backup directory names empty");
        // Reverse natural order puts the lexically greatest name first, which is the newest only
        // while the dated part sorts as text; the stored list is left unsorted.
        return Ordering.natural().reverse().sortedCopy(backupDirectoryNames);
    }

    @Override
    public void visit(final ScanNode entry) {
        // Only the last path element is tested, so a matching name at any depth of the scan is
        // collected, and duplicates are kept.
        final String name = entry.getPath().getName();
        if (check.apply(name)) {
            backupDirectoryNames.add(name);
        }
    }

    @Override
    public void visit(final ScanError entry) { }

    @Override
    public void visit(final ScanItem entry) { }

    @Override
    public void visit(final ScanNodeLink entry) { }

    @Override
    public void visit(final ScanNodeListingStart entry) { }

    @Override
    public void visit(final ScanNodeListingEnd entry) { }

    @Override
    public void visit(final ScanNodeEnd entry) { }
}
