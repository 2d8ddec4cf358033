/*
 * Downloads an online backup's layout file and per-mount index files into a local index directory
 * chosen by account and backup date, and returns a BackupInfo built from them. getLatestLayoutFile
 * either reuses the local layout file, replaces it with newer bytes, or downloads it for the first
 * time. downloadPreviousBackup calls it, then finds the backup key and sums index sizes to set the
 * progress total. It writes each index to disk and, when a META mount exists, runs a restore
 * calculation for that mount into the backup directory. A single SecurityService is opened for
 * each download and closed at the end, while one StatusText instance is shared by every restore
 * calculation this service runs.
 */
package com.jalvelio.service.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupDownloadContext;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutReader;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.restore.MetaDownloadRestoreLocationPolicy;
import com.jalvelio.restore.PostRestoreHook;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreContext;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.restore.calculator.RestoreCalculatorExecutor;
import com.jalvelio.restore.calculator.RestoreCalculatorFactory;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.progress.SpeedMessage;
import com.jalvelio.stage.manager.factories.BooleanIndexEntryVisitorSupplierFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupDownloadService {

  private static final Logger LOGGER = LoggerFactory.getLogger(BackupDownloadService.class);

  private final StringResource strRes;
  private final SecurityServiceProvider securityServiceProvider;
  private final FileService fileService;
  private final ObjectMapper objectMapper;
  private final StorageSystem storageSystem;
  private final RestoreContextFactory restoreContextFactory;
  private final BackupInfoFactory backupInfoFactory;
  private final FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory;
  private final SpeedMessage.Factory speedMessageFactory;
  private final CalculatorFunctionsFactory calculatorFunctionsFactory;
  /**
   * Created in the constructor rather than injected, so every restore calculation run by this
   * service instance gets the same StatusText.
   */
  private final StatusText statusText;
  private final OsDetailSupplier osDetailSupplier;

  /**
   * Package-private, so code outside this package cannot call it directly;
   * BackupDownloadServiceFactory in this package builds instances.
   */
  BackupDownloadService(
      @Nonnull StringResource strRes,
      SecurityServiceProvider securityServiceProvider,
      FileService fileService,
      ObjectMapper objectMapper,
      StorageSystem storageSystem,
      RestoreContextFactory restoreContextFactory,
      BackupInfoFactory backupInfoFactory,
      FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory,
      SpeedMessage.Factory speedMessageFactory,
      CalculatorFunctionsFactory calculatorFunctionsFactory,
      OsDetailSupplier osDetailSupplier) {
    this.strRes = strRes;
    this.securityServiceProvider = securityServiceProvider;
    this.fileService = fileService;
    this.objectMapper = objectMapper;
    this.storageSystem = storageSystem;
    this.restoreContextFactory = restoreContextFactory;
    this.backupInfoFactory = backupInfoFactory;
    this.filesRestoreScanConfigurationFactory = filesRestoreScanConfigurationFactory;
    this.speedMessageFactory = speedMessageFactory;
    this.calculatorFunctionsFactory = calculatorFunctionsFactory;
    this.osDetailSupplier = osDetailSupplier;
    statusText = new StatusText();
  }

  /**
   * Used only when no local layout file exists, so it downloads without a freshness check. The
   * returned LayoutInfo is not stored here; downloadPreviousBackup stores it at its end.
   */
  private LayoutInfo downloadMostRecentLayoutFile(
      BackupDownloadContext backupDownloadContext,
      Path backupLocationPath,
      Path layoutFileNameWithPath)
      throws IOException, StoragePlatformException {

    LOGGER.info("Creating backup directory");
    // Creates any missing parents and does nothing if the directory already exists. The index
    // files later opened in this directory with Files.newByteChannel need the directory to be
    // there first.
    Files.createDirectories(backupLocationPath);

    byte[] layoutData = backupDownloadContext.downloadLayout();

    return createLayoutInfo(backupLocationPath, layoutFileNameWithPath, layoutData);
  }

  /**
   * Parses the raw layout bytes into a Layout, then wraps it with the directory and file path that
   * LayoutInfo.store() will later use.
   */
  private LayoutInfo createLayoutInfo(Path backupLocation, Path layoutFileName, byte[] layoutData)
      throws IOException {
    Layout layout = new LayoutReader(osDetailSupplier, objectMapper, layoutData).read();
    return new LayoutInfo(fileService, objectMapper, backupLocation, layoutFileName, layout);
  }

  /**
   * Picks one of three paths. If the local layout file has no readable modification time, the
   * whole layout is downloaded. If the context returns no bytes for that time, the local file is
   * loaded as it is. Otherwise the returned bytes are parsed and written over the file. For a date
   * whose asString() is d, the file is d.layout inside the index directory.
   */
  LayoutInfo getLatestLayoutFile(
      AccountCredentials credentials,
      BackupDownloadContext backupDownloadContext,
      BackupLocationFactory locationFactory)
      throws IOException, StoragePlatformException {
    BackupDate backupDate = backupDownloadContext.getBackupDate();
    Path backupLocation =
        locationFactory.getIndexDirectoryPath(credentials.getAccountId(), backupDate);
    Path fileNameWithPath = backupLocation.resolve(backupDate.asString() + ".layout");

    LOGGER.info("Requesting backup info");

    // A missing file and a file whose modification time cannot be read both leave this empty, and
    // both lead to the full-download branch.
    Optional<FileTime> existingFileLastModifiedTime =
        fileService.exists(fileNameWithPath)
            ? fileService.getLastModifiedTime(fileNameWithPath)
            : Optional.empty();
    if (existingFileLastModifiedTime.isPresent()) {
      // The local file's modification time is passed to the context. An empty answer is treated
      // below as permission to reuse the local copy.
      Optional<byte[]> maybeLayoutData =
          backupDownloadContext.downloadLayout(existingFileLastModifiedTime.get());
      if (maybeLayoutData.isEmpty()) {
        LOGGER.debug("Using existing layout file");
        // A new LayoutService is built for each reuse; it reads the layout back from disk rather
        // than from memory.
        return new LayoutService(
                strRes, fileService, objectMapper, securityServiceProvider, osDetailSupplier)
            .loadLayoutInfo(fileNameWithPath);
      } else {
        LOGGER.debug("Updating backup layout file");

        LayoutInfo layoutInfo =
            createLayoutInfo(backupLocation, fileNameWithPath, maybeLayoutData.get());
        // Only this branch persists the layout at once. The first-download branch leaves that to
        // the caller.
        layoutInfo.store();

        return layoutInfo;
      }
    } else {
      return downloadMostRecentLayoutFile(
          backupDownloadContext,
          backupLocation,
          fileNameWithPath);
    }
  }

  /**
   * Declares IOException, StoragePlatformException and BackupAccountCheckException. A wrong key
   * shows up as an IllegalStateException from getKeyFromStoragePlatform, not as one of those.
   */
  public BackupInfo downloadPreviousBackup(
      AccountCredentials credentials,
      BackupLocationFactory locationFactory,
      BackupDownloadContext backupDownloadContext,
      final Progress progress,
      Optional<String> alternateServer)
      throws IOException, StoragePlatformException, BackupAccountCheckException {
    // Every key lookup, mount decryption and the restore calculation below run inside this block,
    // so the security service stays open until the BackupInfo is returned.
    try (SecurityService securityService = securityServiceProvider.create()) {
      BackupDate backupDate = backupDownloadContext.getBackupDate();

      Path backupLocation =
          locationFactory.getIndexDirectoryPath(credentials.getAccountId(), backupDate);

      LayoutInfo layoutInfo =
          getLatestLayoutFile(credentials, backupDownloadContext, locationFactory);
      Layout layout = layoutInfo.getLayout();

      // The user's own encryption key from the credentials is tried first to open the backup key
      // held in the layout.
      SecureKey userKey = SecureKey.fromString(credentials.getEncryptionKey());
      Optional<SecureKey> backupKeyOptional = layoutInfo.getBackupKey(securityService, userKey);

      // Falls back to the transport key from the storage platform only when the user's key opens
      // nothing.
      SecureKey backupKey =
          backupKeyOptional.isPresent()
              ? backupKeyOptional.get()
              : getKeyFromStoragePlatform(layoutInfo, backupDownloadContext, securityService);

      // Mount entries can only be read after the backup key is known, which is why key resolution
      // comes first.
      ImmutableList<MountEntry> mounts = layoutInfo.getMounts(securityService, backupKey);
      // Sizes are requested for all mounts before any index bytes are fetched, so the progress
      // total is known up front. For example, two mounts of 3 MB and 5 MB give a total of 8 MB.
      long totalSize = 0;
      for (MountEntry currentMount : mounts) {
        LOGGER.info(
            "Requesting index size for mount {}",
            currentMount.getPath().getFullPath(Joiner.on(File.separatorChar)));

        long size = backupDownloadContext.getIndexSize(currentMount.getIndexId());

        LOGGER.info(
            "Index size for mount {} is {}",
            currentMount.getPath().getFullPath(Joiner.on(File.separatorChar)),
            BytesToSize.format(size));
        totalSize += size;
      }
      LOGGER.info("Total size of backup indexes is {}", BytesToSize.format(totalSize));

      // Must happen before the download loop; otherwise progress updates would be measured against
      // a stale total. The message source reports speed as bytes received.
      progress.reset(totalSize);
      progress.setMessageSource(speedMessageFactory.received(progress));

      // Stays null when no mount has type META. If several mounts do, the last one in list order
      // is kept.
      MountEntry metaMount = null;
      for (MountEntry currentMount : mounts) {
        LOGGER.info(
            "Retrieving index for mount {}",
            currentMount.getPath().getFullPath(Joiner.on(File.separatorChar)));

        // Each index is saved as <indexId>.index next to the layout file, in the same index
        // directory.
        Path indexFileName = backupLocation.resolve(currentMount.getIndexId() + ".index");
        // CREATE together with TRUNCATE_EXISTING overwrites an index left by an earlier download
        // instead of mixing old and new bytes. The channel is closed after each mount.
        try (SeekableByteChannel indexStream = Files.newByteChannel(
            indexFileName,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING)) {
          UUID indexId = currentMount.getIndexId();
          backupDownloadContext.downloadIndex(
              indexId,
              ProgressCallback.progressOnly(progress::update),
              indexStream);

          if (currentMount.getType() == MountType.META) {
            metaMount = currentMount;
          }
        }
      }

      // The backup date in the descriptor comes from the parsed layout, not from the download
      // context.
      BackupDescriptor backupDescriptor =
          new BackupDescriptor(
              StoragePlatformBackupType.ONLINE,
              backupLocation.toFile().getAbsolutePath(),
              layout.getBackupDate());

      TreePathFactory treePathFactory = storageSystem.getTreePathFactory();

      BackupInfo backupInfo =
          backupInfoFactory.loadBackupInfo(backupKey, layoutInfo, backupDescriptor, mounts);
      // The restore calculation runs only when a META mount was found. Without one, the method
      // goes straight to storing the layout.
      if (metaMount != null) {
        // Integer division drops the milliseconds. For example, 1,234,567 ms gives 1,234 s.
        long restoreDateInSeconds = System.currentTimeMillis() / 1000L;
        TreePath metaPath = metaMount.getPath();

        // Only the meta mount's path is included, in the PrimaryFeature layer, so the calculation
        // is limited to that mount.
        BasicLayeredSelectionModelEditor selectionEditor = new BasicLayeredSelectionModelEditor();
        selectionEditor.getLayerEditor(Authority.PrimaryFeature).includeNode(metaPath);

        RestoreContext restoreContext =
            restoreContextFactory.getContext(
                credentials,
                backupInfo,
                restoreDateInSeconds,
                alternateServer);

        // A stage record is created with its start time set just before the calculation, so it is
        // passed to the calculator below already started.
        TaskProgressStageInfo taskDetails = TaskProgressStageInfo.create(0);
        taskDetails.setStartedTime(System.currentTimeMillis());

        // The payload provider comes from a restore context built with the same credentials,
        // BackupInfo and alternate server. It is closed when the calculation finishes or fails.
        try (BackupMountPayloadInputProvider mountPayloadInputProvider =
                 restoreContext.getProvider()) {

          // Restored paths are placed under the backup directory, converted to a tree path by the
          // storage system's factory.
          MetaDownloadRestoreLocationPolicy restoreLocationPolicy =
              new MetaDownloadRestoreLocationPolicy(
                  this.storageSystem,
                  treePathFactory.parse(backupLocation.toString()));

          RestoreScanConfigurationFactory factory =
              filesRestoreScanConfigurationFactory.createConfigurationFactory(
                  treePathFactory,
                  selectionEditor,
                  backupInfo,
                  restoreLocationPolicy);

          RestoreCalculatorFactory restoreCalculatorFactory = new RestoreCalculatorFactory();
          // The calculator gets an empty issue handler, a disabled cancellation token, an empty
          // post-restore hook and an at-reboot tracker with no items.
          RestoreCalculatorExecutor calculatorExecutor =
              restoreCalculatorFactory.create(
                  securityServiceProvider,
                  backupInfo,
                  IssueHandler.empty(),
                  storageSystem,
                  factory.create(RestoreAtRebootItemTracker.PerRestore.EMPTY),
                  (e) -> votes -> Collections.emptyList(),
                  false,
                  true,
                  false,
                  false,
                  false,
                  mountPayloadInputProvider,
                  CancellationToken.DISABLED,
                  strRes,
                  new ScanExecutorServiceFactory(1),
                  new ScanCompletionServiceFactory(),
                  taskDetails,
                  statusText,
                  new BooleanIndexEntryVisitorSupplierFactory(),
                  PostRestoreHook.EMPTY,
                  calculatorFunctionsFactory);
          calculatorExecutor.calculate();
        } catch (InterruptedException e) {
          // Interruption is rethrown as an InterruptedIOException with the original as its cause,
          // which fits this method's IOException signature.
          InterruptedIOException interruptedIOException = new InterruptedIOException();
          interruptedIOException.initCause(e);
          throw interruptedIOException;
        } catch (CalculationExecutionException e) {
          // Calculation failures surface as IOException, keeping the message and the cause.
          throw new IOException(e.getMessage(), e);
        }
      }

      LOGGER.info("Saving backup info");

      // Reached only after every index download and the optional restore succeed, so a failure
      // anywhere earlier leaves the layout unsaved by this method.
      layoutInfo.store();
      return backupInfo;
    }
  }

  /**
   * Fetches the transport key from the download context and uses it to open the backup key in the
   * layout. It throws IllegalStateException when that key also fails.
   */
  private SecureKey getKeyFromStoragePlatform(
      LayoutInfo layoutInfo,
      BackupDownloadContext backupDownloadContext,
      SecurityService securityService)
      throws IOException, StoragePlatformException {
    SecureKey transportKey = backupDownloadContext.getTransportKey();

    Optional<SecureKey> backupKeyOptional =
        layoutInfo.getBackupKey(securityService, transportKey);

    return backupKeyOptional.orElseThrow(() -> new IllegalStateException("incorrect encryption key"));
  }
}
