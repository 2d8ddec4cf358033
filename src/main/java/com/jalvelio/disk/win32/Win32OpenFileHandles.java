/*
 * Answers, per volume, whether a scanned item is among a known set of open files. The map is keyed
 * by volume serial number. A Win32 volume with an entry gets a membership test on the item's
 * FileId; every other volume gets OpenFileCheck.EMPTY.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.scan.FileId;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

class Win32OpenFileHandles implements OpenFileHandles {

  private final Map<Integer, Set<FileId>> handles;

  Win32OpenFileHandles(Map<Integer, Set<FileId>> handles) {
    // A null map fails here instead of at the first lookup.
    this.handles = Preconditions.checkNotNull(handles, "handles");
  }

  @Override
  public OpenFileCheck getOpenFileCheck(Volume volume) {
    if (volume instanceof Win32Volume) {
      Win32Volume v = (Win32Volume) volume;
      // A volume with no entry is treated the same as a volume of another type.
      Set<FileId> fileIds = handles.get(v.getSerialNumber());
      if (fileIds == null) {
        return OpenFileCheck.EMPTY;
      }
      return new FileCheck(fileIds);
    }
    return OpenFileCheck.EMPTY;
  }

  private static class FileCheck implements OpenFileCheck {
    private final Set<FileId> fileIds;

    FileCheck(Set<FileId> fileIds) {
      this.fileIds = fileIds;
    }

    @Override
    public boolean isOpen(ScanItem scanItem) {
      return fileIds.contains(scanItem.getFileId());
    }
  }
}
