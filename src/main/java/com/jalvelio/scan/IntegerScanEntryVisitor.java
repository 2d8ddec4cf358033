package com.jalvelio.scan;

/**
 * Visitor that returns Integers for each entry visit.
 */
public interface IntegerScanEntryVisitor {
	/**
	 * Visitor that returns an int for each scan entry type.
	 */
	int visit(ScanItem item);

	int visit(ScanNode node);

	int visit(ScanError error);

	int visit(ScanNodeLink nodeLink);

	int visit(ScanNodeListingStart nodeListingStart);

	int visit(ScanNodeListingEnd nodeListingEnd);

	int visit(ScanNodeEnd nodeEnd);
}
