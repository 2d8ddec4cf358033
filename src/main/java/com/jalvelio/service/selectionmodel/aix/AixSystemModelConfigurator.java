/*
 * Adds AIX system-layer exclusions to a layered selection model. For each volume, the whole root
 * is excluded when the AIX predicate rejects its file system type, and the lost+found directory
 * under the root is excluded in every case. /tmp and /var/tmp are excluded last. Instances come
 * from the factory in this package, which passes in the volume list and the path parser.
 */
package com.jalvelio.service.selectionmodel.aix;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;

import java.util.function.Predicate;

public class AixSystemModelConfigurator implements SelectionModelConfigurator {

  private final Iterable<Volume> volumes;
  private final TreePathFactory treePathFactory;
  private final Predicate<Volume> volumeExclusionPredicate;

  AixSystemModelConfigurator(Iterable<Volume> volumes, TreePathFactory treePathFactory) {
    this.volumes = volumes;
    this.treePathFactory = treePathFactory;
    this.volumeExclusionPredicate = new AixVolumeExclusionPredicate();
  }

  @Override
  public void configure(LayeredSelectionModelEditor layeredSelectionModelEditor,
      IssueHandler issueHandler) {
    StandardSelectionEditor systemEditor = layeredSelectionModelEditor
        .getLayerEditor(Authority.System);
    // Exclude certain volumes.
    for (Volume volume : volumes) {
      if (volumeExclusionPredicate.test(volume)) {
        systemEditor.excludeNode(volume.getRootPath());
      }
      // This runs for every volume, including one whose root was just excluded by the predicate
      // check.
      systemEditor.excludeNode(volume.getRootPath().append("lost+found"));
    }
    systemEditor.excludeNode(treePathFactory.parse("/tmp"));
    systemEditor.excludeNode(treePathFactory.parse("/var/tmp"));
  }
}
