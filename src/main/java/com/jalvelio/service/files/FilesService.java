/*
 * Builds the listing model for one directory path by mapping the path to a volume and mount point,
 * reading that container's entries through a per-volume entry system, and converting each entry to
 * a Leaf. The scanned leaves are then sorted, and offline placeholders taken from the user's
 * selection are merged in. Those placeholders come from a selection visitor that keeps only paths
 * under the target path. An OfflineLeafCursor walks them in step with the sorted scanned leaves
 * using the same LeafComparator ordering. An I/O failure during the listing is logged, and the
 * leaves gathered so far are still merged and returned.
 */
package com.jalvelio.service.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.TreePathDecomposer;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.files.model.FilesModel;
import com.jalvelio.service.files.model.Leaf;
import com.jalvelio.service.files.model.LeafItem;
import com.jalvelio.service.files.model.LeafNode;
import com.jalvelio.service.files.model.ScanEntryLeafConverter;
import com.jalvelio.service.local.LocalFeatureService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talrotro.volsnap.MountPointRedirectionFunction;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesService {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalFeatureService.class);
  /**
   * Used both to format the log message on listing failure and by each ScanEntryLeafConverter to
   * build leaves.
   */
  private final StringResource strRes;


  /**
   * Ctor.
   */
  public FilesService(StringResource strRes) {
    this.strRes = strRes;
  }


  /**
   * Retrieves the file model for a specific tree path starting at the volume container level.
   *
   * @param parentPath path containing the directory listing.
   * @return the file model.
   */
  public FilesModel getFiles(StorageSystem storageSystem,
                             BasicSelectionModel basicSelectionModel,
                             TreePath parentPath) {

    // Listed once so the path decomposition and the TreePathDecomposer given to the converter work
    // from the same set of volumes.
    Iterable<Volume> volumes = storageSystem.listVolumes();
    Optional<DecomposedTreePath> decomposedTreePathOptional =
        storageSystem.decomposePath(parentPath, volumes);

    // When no volume matches the path, an empty model is returned at once, so offline entries from
    // the selection are not merged in this case.
    if (!decomposedTreePathOptional.isPresent()) {
      return new FilesModel(
          parentPath.toStringArray(),
          basicSelectionModel,
          Collections.emptyList());
    }

    DecomposedTreePath decomposedTreePath = decomposedTreePathOptional.get();
    Volume volume = decomposedTreePath.getVolume();
    TreePath mountPoint = decomposedTreePath.getMountPoint();
    TreeEntrySystem volumeEntrySystem =
        storageSystem.getVolumeEntrySystem(
            volume,
            mountPoint,
            new MountPointRedirectionFunction(mountPoint, volume::getRootPath));

    List<Leaf> files = Lists.newArrayList();
    TreePathDecomposer treePathDecomposer =
        new TreePathDecomposer(storageSystem.getTreePathFactory(), volumes);
    // One converter instance is reused for every entry, so its leaf must be read right after each
    // accept, before the next entry overwrites it.
    ScanEntryLeafConverter converter =
        new ScanEntryLeafConverter(strRes, volume.getMountNodes(), treePathDecomposer);

    try {
      ScanEntry scanEntry = volumeEntrySystem.locate(parentPath);
      // Throws IllegalStateException, which the IOException handler below does not catch, so a
      // non-container path fails the whole call rather than giving an empty listing.
      Preconditions.checkState(scanEntry instanceof ScanContainerEntry,
          "parent path must denote a container");
      // The try-with-resources closes the input even when readEntry throws, before the outer catch
      // logs the error.
      try (ContainerInput input = volumeEntrySystem.traverse((ScanContainerEntry) scanEntry)) {
        // A null entry marks the end of the container's listing.
        while ((scanEntry = input.readEntry()) != null) {
          scanEntry.accept(converter);
          // Entries for which the converter set no leaf are left out of the listing.
          if (converter.isLeafSet()) {
            files.add(converter.getLeaf());
          }
        }
      }
    } catch (IOException e) {
      LOGGER.error(
          strRes.format("could.not.get.listing.for.target.path.0",
              new Object[]{parentPath.getFullPath(volumeEntrySystem.getPathJoiner())}),
          e);
    }

    // Reached both after a full listing and after a logged I/O error, in which case only the
    // leaves read before the failure are merged.
    return new FilesModel(
        parentPath.toStringArray(),
        basicSelectionModel,
        mergeOfflineLeaves(basicSelectionModel, parentPath, files));
  }


  /**
   * Sorts the scanned leaves in place, then interleaves the offline leaves in cursor order.
   * Example: scanned b and d, with offline roots a, c, e in that order, gives a, b, c, d, e. An
   * offline root that compares equal to a scanned leaf (same name and type) is dropped, so the
   * scanned entry is shown instead.
   */
  private List<Leaf> mergeOfflineLeaves(BasicSelectionModel basicSelectionModel,
                                        TreePath parentPath,
                                        List<Leaf> files) {

    // The cursor only works if the scanned leaves are in the same order its comparator uses, so
    // this sort must precede the merge.
    files.sort(new LeafComparator(parentPath));

    OfflineLeafCursor cursor =
        createOfflineCursor(parentPath, basicSelectionModel);

    List<Leaf> merged = Lists.newArrayList();

    for (Leaf leaf : files) {
      merged.addAll(cursor.offlineEntries(leaf));
      merged.add(leaf);
    }
    // Offline roots ordered after the last scanned leaf, or all of them when nothing was scanned,
    // go at the end.
    merged.addAll(cursor.remainingEntries());

    return merged;
  }

  /**
   * Turns each selected item or node path that lies under the target path into a placeholder leaf
   * marked OFFLINE, with no size, timestamps or state. The placeholders are kept in the order the
   * selection traversal visits them.
   */
  private OfflineLeafCursor createOfflineCursor(final TreePath targetPath,
                                                BasicSelectionModel basicSelectionModel) {

    List<Leaf> roots = Lists.newArrayList();

    basicSelectionModel.getUserSelection().traverse(new StandardSelectionVisitor() {

      @Override
      public void visitGlobal(Filter exclusionFilter) {
        // Intentionally empty because this visitor is just interested in offline items.
      }

      @Override
      public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
        // Selected paths outside the listed directory contribute nothing to this listing.
        if (!targetPath.isParentOf(path)) {
          return;
        }
        roots.add(
            new LeafItem(
                path.getName(),
                false,
                OptionalLong.empty(),
                OptionalLong.empty(),
                OptionalLong.empty(),
                null,
                Leaf.Error.OFFLINE));
      }

      // Only the node's name is used; its rule type and name filters do not affect the
      // placeholder.
      @Override
      public void visit(TreePath path,
                        Optional<NodeRuleType> ruleType,
                        Iterable<ItemNameFilter> exclusionFilters,
                        Iterable<ItemNameFilter> inclusionFilters) {

        if (!targetPath.isParentOf(path)) {
          return;
        }
        // Selected nodes always appear as NORMAL directories here, whatever their real variant.
        roots.add(
            new LeafNode(
                path.getName(),
                LeafNode.Variant.NORMAL,
                OptionalLong.empty(),
                OptionalLong.empty(),
                Leaf.Error.OFFLINE));
      }

      @Override
      public void leaveNode() {
        // Intentionally empty because this visitor is just interested in offline items.
      }
    });

    return new OfflineLeafCursor(targetPath, roots);
  }
}
