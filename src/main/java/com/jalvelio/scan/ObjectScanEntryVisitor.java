/*
 * Visitor over the seven scan entry kinds whose visit methods each return a value of type T, for
 * results other than int, long or boolean.
 */
package com.jalvelio.scan;

public interface ObjectScanEntryVisitor<T> {

  T visit(ScanItem entry);

  T visit(ScanNode entry);

  T visit(ScanError entry);

  T visit(ScanNodeLink entry);

  T visit(ScanNodeListingStart entry);

  T visit(ScanNodeListingEnd entry);

  T visit(ScanNodeEnd entry);
}
