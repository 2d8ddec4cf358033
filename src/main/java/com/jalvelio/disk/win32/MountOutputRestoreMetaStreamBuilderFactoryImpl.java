/*
 * Picks a restore meta stream builder factory for a path. The FAT32 factory is chosen when the
 * path's root is among the root mount points of volumes whose file system type contains "FAT";
 * otherwise the default factory is used. The list of such roots is built from the StorageSystem's
 * volumes on the first lookup, logged at debug level, and then kept for the life of the instance.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.Volume;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of MountOutputRestoreMetaStreamBuilderFactory. Dependent on StorageSystem for
 * TreePath generation. 
 */
public class MountOutputRestoreMetaStreamBuilderFactoryImpl 
    implements MountOutputRestoreMetaStreamBuilderFactory {
  
  private final StorageSystem storageSystem;
  /**
   * Null until the first isFat32Path call; volumes mounted after that call are not reflected.
   */
  private List<TreePath> fat32Paths; 
  
  private static final Logger LOGGER = 
      LoggerFactory.getLogger(MountOutputRestoreMetaStreamBuilderFactoryImpl.class);

  /**
   * Creates a new instance of this class.
   * 
   * @param storageSystem A StorageSystem object. 
   */
  MountOutputRestoreMetaStreamBuilderFactoryImpl(StorageSystem storageSystem) {
    this.storageSystem = storageSystem;
  }
  
  boolean isFat32Path(TreePath treePath) {
    if (fat32Paths == null) {
      fat32Paths = createFat32TreePaths();
      debugLogPaths(fat32Paths);
    }
    
    // Only the path's getRoot() value is looked up, using the list's equality check.
    return fat32Paths.contains(treePath.getRoot());
  }
  
  private void debugLogPaths(List<TreePath> fat32Paths) {
    if (LOGGER.isDebugEnabled()) {
      StringBuilder debugStringBuilder = 
          new StringBuilder("The following FAT32 paths were found:");
      for (TreePath treePath: fat32Paths) {
        debugStringBuilder.append("\n\t" + treePath.getDisplayName());
      }
      LOGGER.debug(debugStringBuilder.toString());
    }
  }
  
  /**
   * Mount points whose tree path is not a root are dropped, so only root mount points of FAT
   * volumes end up in the list.
   */
  private List<TreePath> createFat32TreePaths() {
    return storageSystem.listVolumes()
                        .stream()
                        .filter(this::isFatVolume)
                        .flatMap(this::getMountPoints)
                        .filter(mp -> mp.getTreePath().isRoot())
                        .map(Volume.MountPoint::getTreePath)
                        .collect(Collectors.toList());
  }
  
  private Stream<Volume.MountPoint> getMountPoints(Volume volume) {
    return volume.getMountPoints().stream();
  }

  /**
   * This is a substring match, so types such as FAT, FAT32 or exFAT all count; a volume with no
   * reported type counts as not FAT.
   */
  private boolean isFatVolume(Volume volume) {
    return volume
        .getFileSystemType()
        .map(fileSystemType -> fileSystemType.contains("FAT"))
        .orElse(false);
  }
  
  @Override
  public RestoreMetaStream.BuilderFactory createRestoreMetaStreamBuilderFactory(TreePath treePath) {
    if (isFat32Path(treePath)) {
      LOGGER.debug("The path {} was found to be FAT32", treePath.getRoot().getDisplayName());
      return RestoreMetaStream.fat32BuilderFactory();
    } else {
      LOGGER.debug("The path {} was not found to be FAT32", treePath.getRoot().getDisplayName());
      return RestoreMetaStream.defaultBuilderFactory();
    }
  }
}
