package com.jalvelio.scan;

/**
 * Visitor that returns Longs for each entry visit.
 */
public interface LongScanEntryVisitor {
	/**
	 * Visitor that returns a long for each scan entry type.
	 */
	long visit(ScanItem item);

	long visit(ScanNode node);

	long visit(ScanError error);

	long visit(ScanNodeLink nodeLink);

	long visit(ScanNodeListingStart nodeListingStart);

	long visit(ScanNodeListingEnd nodeListingEnd);

	long visit(ScanNodeEnd nodeEnd);
}
