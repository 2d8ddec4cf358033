/*
 * Applies macOS system-layer exclusions to a layered selection model. configure first gets the
 * exclusion model from the supplier. It applies that model's excluded paths, then its file-content
 * exclusions, then its content exclusions. It then expands the per-user relative paths under each
 * entry in /Users. Next it excludes each volume rejected by the Linux volume predicate, together
 * with that volume's lost+found. Finally it excludes /tmp and /var/tmp. A failure to list /Users
 * is logged, and the later steps still run.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.linux.LinuxVolumeExclusionPredicate;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsxSystemModelConfigurator implements SelectionModelConfigurator {

  private static final Logger LOGGER = LoggerFactory.getLogger(OsxSystemModelConfigurator.class);

  private final Supplier<OsxSystemExclusionModel> osxSystemExclusionModelSupplier;
  private final Iterable<Volume> volumes;
  private final TreePathFactory treePathFactory;
  private final StringResource stringResource;
  private final Predicate<Volume> volumeExclusionPredicate;

  OsxSystemModelConfigurator(Supplier<OsxSystemExclusionModel> osxSystemExclusionModelSupplier,
      Iterable<Volume> volumes, TreePathFactory treePathFactory, StringResource stringResource) {
    this.osxSystemExclusionModelSupplier = osxSystemExclusionModelSupplier;
    this.volumes = volumes;
    this.treePathFactory = treePathFactory;
    this.stringResource = stringResource;
    // The Linux predicate is reused for macOS volumes. It keeps a volume only if the type is
    // whitelisted, or if the volume is an allowed FUSE type or has a device name containing a
    // slash.
    this.volumeExclusionPredicate = new LinuxVolumeExclusionPredicate();
  }

  @Override
  @SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
  public void configure(LayeredSelectionModelEditor layeredSelectionModelEditor,
      IssueHandler issueHandler) {
    StandardSelectionEditor systemEditor = layeredSelectionModelEditor
        .getLayerEditor(Authority.System);
    // The supplier is called on every configure; the factory wraps it in a memoizing supplier, so
    // the plist is parsed only once per configurator.
    OsxSystemExclusionModel osxSystemExclusionModel = osxSystemExclusionModelSupplier.get();
    for (TreePath exclusion : osxSystemExclusionModel.getPathsExcluded()) {
      LOGGER.info(stringResource.format("system.exclusion.on.0", exclusion.getDisplayPath("/")));
      systemEditor.excludeItem(exclusion);
      systemEditor.excludeNode(exclusion);
    }
    for (TreePath pathItemContentsExcluded : osxSystemExclusionModel.getFileContentsExcluded()) {
      LOGGER.info(stringResource.format("system.exclusion.on.0.files.excluded", pathItemContentsExcluded.getDisplayPath("/")));
      // Unlike the whole-path loop above, this node exclusion carries a wildcard item-name filter
      // and is not paired with an item exclusion.
      systemEditor.excludeNode(pathItemContentsExcluded, new ItemNameFilter(new WildcardPattern("*")));
    }
    for (TreePath pathContentsExcluded : osxSystemExclusionModel.getContentsExcluded()) {
      LOGGER.info(stringResource.format("system.exclusion.on.0.contents.excluded", pathContentsExcluded.getDisplayPath("/")));
      systemEditor.excludeContents(pathContentsExcluded);
    }
    // Try-with-resources closes the directory stream from Files.list. An IOException, such as
    // /Users being absent, is logged and skips only the per-user step.
    try (Stream<Path> pathStream = Files.list(Paths.get("/Users"))) {
      pathStream.forEach(currentPath -> {
        // Path.endsWith compares whole name elements, so this skips only entries named exactly
        // .localized or Shared, not names that merely end with those letters.
        if (currentPath.endsWith(".localized") || currentPath.endsWith("Shared")) {
          return;
        }
        for (TreePath userPathExcluded : osxSystemExclusionModel.getUserPathsExcluded()) {
          // Each relative user path is appended to the absolute home path; for example, /Users/u1
          // with Library/Caches gives /Users/u1/Library/Caches.
          TreePath userExclusion = treePathFactory.parse(currentPath.toAbsolutePath().toString()).append(userPathExcluded);
          LOGGER.info(stringResource.format("system.exclusion.on.0", userExclusion.getDisplayPath("/")));
          systemEditor.excludeItem(userExclusion);
          systemEditor.excludeNode(userExclusion);
        }
      });
    } catch (IOException e) {
      LOGGER.error(stringResource.format("osx.exclusion.could.not.be.applied.for.users"), e);
    }
    // Exclude certain volumes.
    for (Volume volume : volumes) {
      if (volumeExclusionPredicate.test(volume)) {
        systemEditor.excludeNode(volume.getRootPath());
      }
      systemEditor.excludeNode(volume.getRootPath().append("lost+found"));
    }
    systemEditor.excludeNode(treePathFactory.parse("/tmp"));
    systemEditor.excludeNode(treePathFactory.parse("/var/tmp"));
  }
}
