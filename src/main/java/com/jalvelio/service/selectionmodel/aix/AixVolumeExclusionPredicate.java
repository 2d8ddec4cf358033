/*
 * Excludes an AIX volume unless its lowercased file system type is one of the nine names listed in
 * test.
 */
package com.jalvelio.service.selectionmodel.aix;

import com.jalvelio.scan.Volume;

import java.util.function.Predicate;

/**
 * Predicate for determining whether a particular volume should be excluded.
 */
public class AixVolumeExclusionPredicate implements Predicate<Volume> {

  @Override
  public boolean test(Volume volume) {
    // A volume with no reported type matches none of the listed names and is excluded; lowercasing
    // makes a type such as "JFS2" count as "jfs2".
    String filesystemName = volume.getFileSystemType().orElse("").toLowerCase();
    return !filesystemName.equals("jfs2")
        && !filesystemName.equals("namefs")
        && !filesystemName.equals("nfs")
        && !filesystemName.equals("nfs3")
        && !filesystemName.equals("nfs4")
        && !filesystemName.equals("cifs")
        && !filesystemName.equals("vxfs")
        && !filesystemName.equals("cachefs")
        && !filesystemName.equals("acfs");
  }
}
