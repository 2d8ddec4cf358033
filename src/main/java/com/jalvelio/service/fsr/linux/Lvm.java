/*
 * Collects LVM metadata as MetaDataItems under the tree path linux_fsb/lvm. dump first stores the
 * vgcfgbackup output for every volume group that vgs lists, under vg/<name>.conf. It then walks
 * the LVM configuration directory with ConfigVisitor and stores each file's bytes under etc/lvm
 * followed by its relative path. Both stages check the CancellationToken and keep what they
 * collected so far, and an error on one group or file is logged without stopping the rest. Access
 * to the executables and the directory goes through LvmServices, which the second constructor lets
 * callers replace.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.system.Exec;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Back up LVM configuration
 */
class Lvm {
  private static final Logger LOG = LoggerFactory.getLogger(Lvm.class);

  private final LvmServices lvmServices;
  private final FileService fileService;
  private final StringResource strRes;
  private final TreePath lvmMetaPath;

  Lvm(FileService fileService, TreePathFactory treePathFactory, StringResource strRes) {
    // DefaultLvmServices looks up vgs and vgcfgbackup once, at construction.
    this(fileService, treePathFactory, strRes, new DefaultLvmServices(fileService));
  }

  @VisibleForTesting
  Lvm(FileService fileService, TreePathFactory treePathFactory, StringResource strRes, LvmServices lvmServices) {
    this.fileService = fileService;
    this.strRes = strRes;
    this.lvmMetaPath = treePathFactory.create("linux_fsb", "lvm");
    this.lvmServices = lvmServices;
  }

  List<MetaDataItem> dump(CancellationToken cancellationToken) {
    ArrayList<MetaDataItem> items = new ArrayList<>();
    // Group configs come first in the list, then configuration files; after a cancellation in the
    // first stage the second stage still runs and ends at the visitor's first cancellation check.
    items.addAll(dumpVgConfig(cancellationToken));
    items.addAll(dumpEtcLvm(cancellationToken));
    return items;
  }

  private List<MetaDataItem> dumpVgConfig(CancellationToken cancellationToken) {
    List<String> volumeGroups;
    try {
      // A failure to list groups skips the whole group stage but not the configuration-file stage.
      volumeGroups = lvmServices.getVolumeGroups();
    } catch (IOException | InterruptedException ex) {
      LOG.error(strRes.getString("fsb.unable.to.enumerate.lvm.volume.groups"), ex);
      return Collections.emptyList();
    }

    ArrayList<MetaDataItem> items = new ArrayList<>();
    for (String volumeGroup : volumeGroups) {
      // Checked before each group, so the configs of groups handled before cancellation are kept.
      if (cancellationToken.isCancelled()) {
        LOG.info(strRes.getString("fsb.cancelled.backup.of.lvm.configuration"));
        break;
      }

      LOG.debug("Backing up configuration for LVM volume group {}", volumeGroup);

      try {
        byte[] config = lvmServices.getVolumeGroupConfig(volumeGroup);
        // e.g. group vg0 is stored at linux_fsb/lvm/vg/vg0.conf.
        TreePath path = lvmMetaPath.append("vg").append(volumeGroup + ".conf");
        items.add(new MetaDataItem(path, config));
      } catch (IOException | InterruptedException ex) {
        LOG.error(strRes.format("fsb.unable.to.backup.config.for.lvm.volume.group.0", volumeGroup), ex);
      }
    }
    return items;
  }

  private List<MetaDataItem> dumpEtcLvm(CancellationToken cancellationToken) {
    ConfigVisitor visitor = new ConfigVisitor(cancellationToken);

    // If the config path is missing or not a directory, this stage yields an empty list.
    if (fileService.isDirectory(lvmServices.getConfigPath(), new LinkOption[0])) {
      try {
        fileService.walkFileTree(lvmServices.getConfigPath(), visitor);
      } catch (IOException ex) {
        LOG.error(strRes.getString("fsb.unable.to.enumerate.lvm.configuration.files"), ex);
      }
    } else {
      LOG.debug("Directory {} not found, not backing up", lvmServices.getConfigPath());
    }

    // Items read before a walk error or a cancellation are still returned.
    return visitor.getItems();
  }


  /**
   * Boundary to the system: the config directory, the group names and one group's config as bytes.
   */
  interface LvmServices {
    Path getConfigPath();

    List<String> getVolumeGroups() throws IOException, InterruptedException;

    byte[] getVolumeGroupConfig(String volumeGroup) throws IOException, InterruptedException;
  }

  private class ConfigVisitor implements FileVisitor<Path> {
    private final List<MetaDataItem> items = new ArrayList<>();
    private final TreePath etcLvmMetaPath;
    private final CancellationToken cancellationToken;

    ConfigVisitor(CancellationToken cancellationToken) {
      etcLvmMetaPath = lvmMetaPath.append("etc").append("lvm");
      this.cancellationToken = cancellationToken;
    }

    List<MetaDataItem> getItems() {
      return items;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
      return checkCancellation();
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
      // Relativizing against the config root lets buildTreePath mirror the subdirectory layout;
      // e.g. /etc/lvm/backup/vg0 becomes linux_fsb/lvm/etc/lvm/backup/vg0.
      Path relFile = lvmServices.getConfigPath().relativize(file);
      TreePath treePath = buildTreePath(etcLvmMetaPath, relFile);
      try {
        LOG.trace("Backing up LVM configuration file {}", file);
        items.add(new MetaDataItem(treePath, Files.readAllBytes(file)));
      } catch (IOException ex) {
        LOG.error(strRes.format("fsb.unable.to.backup.lvm.configuration.file.0", file), ex);
      }
      // The cancellation check comes after the read, so the file being visited when cancellation
      // is requested is still stored.
      return checkCancellation();
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException ex) {
      LOG.error(strRes.format("fsb.unable.to.backup.lvm.configuration.file.0", file), ex);
      return checkCancellation();
    }

    @SuppressWarnings("Duplicates")
    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
      // A directory iteration error is rethrown, which ends the walk and reaches the IOException
      // handler in dumpEtcLvm.
      if (ex != null) {
        throw ex;
      }
      return checkCancellation();
    }

    private FileVisitResult checkCancellation() {
      if (cancellationToken.isCancelled()) {
        LOG.info(strRes.getString("fsb.cancelled.backup.of.lvm.configuration"));
        // TERMINATE ends the walk without an error, so dumpEtcLvm keeps the items collected so
        // far.
        return FileVisitResult.TERMINATE;
      }
      return FileVisitResult.CONTINUE;
    }

    private TreePath buildTreePath(TreePath container, Path file) {
      // The path must be relative, because its name elements are appended one by one below the
      // container.
      Preconditions.checkState(!file.isAbsolute());
      TreePath treePath = container;
      for (Path name : file) {
        treePath = treePath.append(name.toString());
      }
      return treePath;
    }
  }

  private static class DefaultLvmServices implements LvmServices {
    private final FileService fileService;
    private final Path configPath;
    private final Path vgs;
    private final Path vgcfgbackup;

    DefaultLvmServices(FileService fileService) {
      this.configPath = Paths.get("/etc/lvm");
      this.fileService = fileService;
      this.vgs = Exec.findOptionalExecutable("vgs").orElse(null);
      this.vgcfgbackup = Exec.findOptionalExecutable("vgcfgbackup").orElse(null);
    }

    @Override
    public Path getConfigPath() {
      return configPath;
    }

    @Override
    public List<String> getVolumeGroups() throws IOException, InterruptedException {
      // With no vgs executable found, no groups are reported and the group stage stores nothing.
      if (vgs == null) {
        return Collections.emptyList();
      }
      // --noheadings leaves one group name per output line, and trim strips the surrounding
      // whitespace.
      return Exec.execute(vgs, "--noheadings", "--options", "vg_name").stream()
          .map(String::trim)
          .collect(Collectors.toList());
    }

    @Override
    public byte[] getVolumeGroupConfig(String volumeGroup) throws IOException, InterruptedException {
      // vgcfgbackup writes to the file named by -f, so a temporary file receives the config and is
      // then read back.
      Path vgConfigFile = Files.createTempFile("vgcfgbackup-" + volumeGroup + "-", ".conf");
      try {
        Exec.execute(vgcfgbackup, "-f", vgConfigFile.toString(), volumeGroup);
        return Files.readAllBytes(vgConfigFile);
      } finally {
        try {
          // The temporary file is deleted whether or not the backup succeeded; a failed delete is
          // ignored so it cannot replace the result or the original exception.
          fileService.deleteIfExists(vgConfigFile);
        } catch (IOException ignored) {
        }
      }
    }
  }
}
