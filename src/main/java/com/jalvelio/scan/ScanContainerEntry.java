/*
 * Scan entry that exposes a physical path; ScanNode and ScanNodeLink both implement it.
 */
package com.jalvelio.scan;

public interface ScanContainerEntry extends ScanEntry {

  String getPhysicalPath();
}
