/*
 * Path kind that lets a ScanPathVisitor choose its overload by the concrete class.
 */
package com.jalvelio.scan;

public interface ScanPath {

  void accept(ScanPathVisitor visitor);
}
