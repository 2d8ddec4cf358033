/*
 * Excludes a volume's mount points that match the mount points of removable block devices. The
 * list of removable mount points is computed once, when the rule is built, from a
 * BlockDeviceModel. applyTo only compares each volume mount point's tree path against that list
 * and excludes matches in the TertiaryFeature layer. The Spring factory builds a fresh model and
 * rule on every get call, and falls back to a rule that only logs when building fails.
 */
package com.jalvelio.service.fsr.linux.exclusion.rules;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.service.fsr.linux.LinuxFsbSelectionExclusionRule;
import com.jalvelio.service.fsr.linux.Lsblk;
import com.jalvelio.service.fsr.linux.meta.BlockDeviceModel;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Excludes any mount points that belong to a removable device.  If creating this class via the factory and an error is
 * encountered detecting the removable mounts, then the rule only logs a warning and excludes nothing.
 */
class RemovableMountExclusionRule implements LinuxFsbSelectionExclusionRule {
  private static final Logger LOGGER = LoggerFactory.getLogger(RemovableMountExclusionRule.class);

  final List<TreePath> removableMountPoints;

  RemovableMountExclusionRule(TreePathFactory treePathFactory, BlockDeviceModel blockDeviceModel) {
    // A device counts only when its removable flag is present and true. Devices with no mount
    // point, or an empty one, are skipped, since the JSON constructor can keep an empty string.
    // Each remaining path is parsed with the shared TreePathFactory so it is comparable with
    // volume paths.
    removableMountPoints = blockDeviceModel.getDevices()
        .stream()
        .filter(device -> device.getRemovable().orElse(false))
        .map(BlockDeviceModel.BlockDevice::getMountpoint)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .filter(Predicates.not(Strings::isNullOrEmpty))
        .map(treePathFactory::parse)
        .collect(Collectors.toList());
  }

  @Override
  public void applyTo(Volume volume, LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
    StandardSelectionEditor tertiaryFeatureEditor = editor.getLayerEditor(Authority.TertiaryFeature);

    // Matching relies on TreePath equality through List.contains, which is one linear scan of the
    // list per mount point.
    volume.getMountPoints().stream()
        .map(Volume.MountPoint::getTreePath)
        .filter(removableMountPoints::contains)
        .forEach(tertiaryFeatureEditor::excludeNode);
  }

  @Component
  static class Factory implements Supplier<LinuxFsbSelectionExclusionRule> {
    private final TreePathFactory treePathFactory;
    private final StringResource stringResource;

    Factory(TreePathFactory treePathFactory, StringResource stringResource) {
      this.treePathFactory = treePathFactory;
      this.stringResource = stringResource;
    }

    private BlockDeviceModel createBlockDeviceModel() throws Exception {
      return Lsblk.findExecutable(stringResource).getBlockDeviceModel();
    }

    @Override
    public LinuxFsbSelectionExclusionRule get() {
      try {
        return new RemovableMountExclusionRule(treePathFactory, createBlockDeviceModel());
      } catch (Exception e) {
        // Any failure, whether in finding Lsblk or in reading its model, yields a rule that
        // ignores its arguments and logs a warning with the exception each time it is applied.
        return (volume, editor, issueHandler) -> LOGGER.warn(stringResource.getString("fsb.linux.could.not.detect.removable.mounts"), e);
      }
    }
  }
}
