/*
 * Holds logs for a Swing list, sorted once at construction. The sort key is the part of the
 * lowercased file name between a known type prefix and the first dot, compared in reverse string
 * order. When keys are equal, rollup logs are placed ahead of others. indexOf reuses the same
 * comparator with a binary search, so it relies on that order being kept.
 */
package com.jalvelio.ui.log;

import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

class LogFileListModel extends AbstractListModel<Log> {

    private final List<Log> logs;

    private static final Comparator<Log> SORT_BY_DATE_REVERSE_COMPARATOR = new Comparator<Log>() {

        @Override
        public int compare(Log log1, Log log2) {
            // If name1's key is "002" and name2's is "001", "001".compareTo("002") is negative, so
            // log1 sorts first; larger keys come first.
            String name1 = log1.getFull().getName().toLowerCase();
            String name2 = log2.getFull().getName().toLowerCase();

            int prefixEnd1 = 0;
            prefixEnd1 = findPosition(name1, prefixEnd1);
            int dotIndex1 = name1.indexOf('.');

            int prefixEnd2 = 0;
            prefixEnd2 = findPosition(name2, prefixEnd2);
            int dotIndex2 = name2.indexOf('.');

            // A name with no dot, or with only a leading dot, is compared whole, prefix included.
            String dateStr1 = dotIndex1 > 0 ? name1.substring(prefixEnd1, dotIndex1) : name1;
            String dateStr2 = dotIndex2 > 0 ? name2.substring(prefixEnd2, dotIndex2) : name2;

            int result = dateStr2.compareTo(dateStr1);

            // on equal dates, rollup logs are placed first
            if(!log1.equals(log2)) {
				// The tie-break applies only when keys are equal and the logs are not equal. name1
				// is checked first, so when both are rollup names log1 is placed first.
				if (result == 0 && name1.startsWith(LogType.ROLLUP.getPrefix().toLowerCase())) {
					return -1;
				}
				if (result == 0 && name2.startsWith(LogType.ROLLUP.getPrefix().toLowerCase())) {
					return 1;
				}
			}
            
            return result;
        }

		// returns the length of a known log type prefix, or the given position if none matches
		private int findPosition(String name1, int prefixEnd1) {
			// Prefixes are tried in a fixed order and the first match wins; types not listed here
			// keep the passed-in position, which the comparator gives as 0.
			name1 = name1.toLowerCase();
			if (name1.startsWith(LogType.BACKUP.getPrefix().toLowerCase())) {
				prefixEnd1 = LogType.BACKUP.getPrefix().length();
			} else if (name1.startsWith(LogType.RESTORE.getPrefix().toLowerCase())) {
				prefixEnd1 = LogType.RESTORE.getPrefix().length();
			} else if (name1.startsWith(LogType.ROLLUP.getPrefix().toLowerCase())) {
				prefixEnd1 = LogType.ROLLUP.getPrefix().length();
			} else if (name1.startsWith(LogType.SCAN_ANALYSIS.getPrefix().toLowerCase())) {
				prefixEnd1 = LogType.SCAN_ANALYSIS.getPrefix().length();
			} else if (name1.startsWith(LogType.ARCHIVE.getPrefix().toLowerCase())) {
				prefixEnd1 = LogType.ARCHIVE.getPrefix().length();
			} else if(name1.startsWith(LogType.IMPORT.getPrefix().toLowerCase())) {
				prefixEnd1 = LogType.IMPORT.getPrefix().length();
			}
			return prefixEnd1;
		}
    };

    LogFileListModel(List<Log> logs) {
        this.logs = logs;
        // Sorts the caller's list in place, and the model keeps that same list object rather than
        // a copy.
        this.logs.sort(SORT_BY_DATE_REVERSE_COMPARATOR);
    }

    @Override
    public Log getElementAt(int index) {
        return logs.get(index);
    }

    @Override
    public int getSize() {
        return logs.size();
    }

    public int indexOf(Log item) {
        if (item == null) {
            return -1;
        }
        // binarySearch returns a negative insertion point when nothing compares equal, and
        // clamping maps every such value to -1. A match may be any log that compares equal, not
        // necessarily item itself.
        return Math.max(-1, Collections.binarySearch(logs, item, SORT_BY_DATE_REVERSE_COMPARATOR));
    }
}
