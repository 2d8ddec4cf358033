/*
 * Deletes the temporary folders left on local mount points by system state work, active only when
 * WindowsCondition matches. cleanup first gives up entirely if a restart is pending. Otherwise it
 * lists the volumes of the storage system built from the account's setting store and visits every
 * mount point. Special and network paths are only logged, and every other mount goes to
 * cleanupMount. That method removes the root folder that the interim-mount location resolver gives
 * for the mount. Failures while deleting are logged as warnings and never stop the remaining
 * mounts.
 */
package com.jalvelio.systemstate;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.DirectoryDeleter;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.VisitedDirectoryTraits;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.restore.InterimMountOutputRestoreLocationResolver;
import com.jalvelio.scan.Volume;
import com.jalvelio.service.account.AccountSettingsManager;
import com.talrotro.restart.RestartService;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class SystemStateCleanupServiceWindows implements SystemStateCleanupService {
  private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateCleanupServiceWindows.class);

  private final StorageSystemService storageSystemService;
  private final AccountSettingsManager accountSettingsManager;
  private final RestartService restartService;
  private final FileService fileService;
  private final StringResource strRes;
  private final InterimMountOutputRestoreLocationResolver locationResolver;

  @Autowired
  public SystemStateCleanupServiceWindows(StorageSystemService storageSystemService, AccountSettingsManager accountSettingsManager,
                                          RestartService restartService, FileService fileService, StringResource strRes,
                                          InterimMountOutputRestoreLocationResolver locationResolver) {
    this.storageSystemService = storageSystemService;
    this.accountSettingsManager = accountSettingsManager;
    this.restartService = restartService;
    this.fileService = fileService;
    this.strRes = strRes;
    this.locationResolver = locationResolver;
  }

  @Override
  public void cleanup() {
    LOGGER.debug("System State cleanup started");
    // Returns before touching any volume, so nothing is deleted until the pending restart has
    // happened.
    if (restartService.isRestartPending()) {
      LOGGER.debug("Restart is required, System State cleanup will not proceed");
      return;
    }
    StorageSystem storageSystem = storageSystemService.getStorageSystem(accountSettingsManager.getSettingStore());
    List<Volume> volumes = storageSystem.listVolumes();
    volumes
        .forEach(vol -> vol.getMountPoints()
            .forEach(mount -> {
              // Both checks read the mount's tree path; a match on either is skipped and only
              // logged at debug level.
              if (SpecialPath.isSpecialPath(mount.getTreePath())
                  || NetworkPath.isNetworkPath(mount.getTreePath())) {
                LOGGER.debug("Skipping unsupported system state path: {}", mount.getTreePath().getDisplayPath(File.separator));
              }
              else {
                cleanupMount(mount.getTreePath());
              }
            }));
    LOGGER.debug("System State cleanup completed");
  }

  private void cleanupMount(TreePath mount) {
    // resolveRoot gives the whole temp folder, not the per-edition subfolder; with
    // SystemStateOutputRestoreLocationResolver a mount D: yields D:\TalrotroTemp.
    Path tempPath = Paths.get(locationResolver.resolveRoot(mount).getFullPath(File.separator));
    // A mount without the folder is left alone and nothing is logged for it.
    if (fileService.exists(tempPath)) {
      LOGGER.debug("Cleaning up " + tempPath);
      // Both include methods return true, so the deleter removes every file and directory under
      // tempPath.
      DirectoryDeleter deleter = new DirectoryDeleter(strRes, new VisitedDirectoryTraits() {
        @Override
        public Path source() {
          return tempPath;
        }

        @Override
        public boolean includeDirectory(Path directory, BasicFileAttributes attributes) {
          return true;
        }

        @Override
        public boolean includeFile(Path file, BasicFileAttributes attributes) {
          return true;
        }
      }, new DirectoryDeleter.FailureHandler() {
        @Override
        public FileVisitResult onFileDeleteFailure(Path path, IOException ex) {
          LOGGER.warn(strRes.format("system.state.cleanup.could.not.delete.file.0", path), ex);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult onDirectoryDeleteFailure(Path path, IOException ex) {
          LOGGER.warn(strRes.format("system.state.cleanup.could.not.delete.dir.0", path), ex);
          return FileVisitResult.CONTINUE;
        }
      });
      // An IOException from the whole deletion is logged and swallowed, so the forEach in cleanup
      // carries on with the next mount.
      try {
        deleter.deleteDirectory();
      }
      catch (IOException ex) {
        LOGGER.warn(strRes.format("system.state.cleanup.could.not.delete.dir.0", tempPath), ex);
      }
    }
  }
}
