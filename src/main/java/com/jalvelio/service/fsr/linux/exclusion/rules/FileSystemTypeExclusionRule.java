/*
 * Marks a volume's mount points as excluded when the volume reports one of a fixed set of network
 * file system types. applyTo reads the type and checks it against the list. On a match, each mount
 * point's tree path passes through a debug-logging step into excludeNode of the TertiaryFeature
 * layer editor. The Spring factory hands out one shared instance, which holds no per-call state.
 */
package com.jalvelio.service.fsr.linux.exclusion.rules;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.service.fsr.linux.LinuxFsbSelectionExclusionRule;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Excludes the mount points of volumes whose file system type is network-based.
 */
class FileSystemTypeExclusionRule implements LinuxFsbSelectionExclusionRule {
  private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemTypeExclusionRule.class);
  /**
   * Matched by exact string equality against the volume's reported type, so a volume of type "nfs"
   * is excluded and one of type "ext4" is not.
   */
  private static final List<String> FILE_SYSTEM_TYPES = Arrays.asList("cifs", "nfs", "nfs4");

  @Override
  public void applyTo(Volume volume, LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
    StandardSelectionEditor tertiaryFeatureEditor = editor.getLayerEditor(Authority.TertiaryFeature);

    // Without a type nothing is excluded, and the volume's mount points keep whatever selection
    // they already had.
    if (!volume.getFileSystemType().isPresent()) {
      LOGGER.debug("Could not determine whether volume {} should be excluded. No file system type present", volume.getName());
      return;
    }

    String volumeFileSystemType = volume.getFileSystemType().get();
    boolean excludeVolumeMounts = FILE_SYSTEM_TYPES.contains(volumeFileSystemType);

    if (excludeVolumeMounts) {
      volume.getMountPoints().stream()
          .map(Volume.MountPoint::getTreePath)
          .map(path -> debugPrintExclusion(path, volumeFileSystemType))
          .forEach(tertiaryFeatureEditor::excludeNode);
    }
  }

  /**
   * Returns its argument unchanged so it can sit in the stream's map step; the debug check skips
   * building the display path when debug logging is off.
   */
  private TreePath debugPrintExclusion(TreePath treePath, String fileSystemType) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Excluding the mount point {} with file system type '{}'",
          treePath.getDisplayPath(File.separator), fileSystemType);
    }

    return treePath;
  }

  @Component
  static class Factory implements Supplier<LinuxFsbSelectionExclusionRule> {
    private final FileSystemTypeExclusionRule rule = new FileSystemTypeExclusionRule();

    @Override
    public LinuxFsbSelectionExclusionRule get() {
      return rule;
    }
  }
}
