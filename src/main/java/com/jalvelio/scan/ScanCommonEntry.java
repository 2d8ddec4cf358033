/*
 * Scan entry that also carries a physical path, change, modified and access times, and extra data.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;

public interface ScanCommonEntry extends ScanEntry {

  String getPhysicalPath();

  long getChangeTime();

  long getLastModified();

  long getLastAccessed();

  ExtraMap getExtra();
}
