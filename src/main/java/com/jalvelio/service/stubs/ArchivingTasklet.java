/*
 * Runs one archiving pass for the resolved backup account: preflight and licence checks, then the
 * backup, archive and storage inputs are opened and planned into per-mount work, every mount is
 * merged, and if committing the archive output yields an interim archive, its files are
 * rehydrated, it is uploaded and the files are stubbed against the uploaded archive. Each phase
 * queues one calculation per mount on a shared Work object, whose fixed thread pool runs them all
 * and blocks until the phase completes before the next one starts. The ProgressTracker is shared
 * by every phase and by getStatus, so status reflects the current step. A shared CancellationToken
 * lets a failing calculation stop the others.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.log.LogLineType;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.tasks.ArchivingProgress;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.MaximumConcurrentDevicesSetting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.talrotro.archiving.RehydrationService;
import com.talrotro.archiving.RehydrationServiceFactory;
import com.talrotro.archiving.RehydrationServiceVolume;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tasklet that performs the archiving steps in execute; all collaborators are supplied through the
 * constructor and none is created here.
 */
public class ArchivingTasklet implements Tasklet {
  private final StringResource strRes;
  private final ArchivingTaskLogger taskLogger;
  private final ArchivingPreflightChecks preflightChecks;
  private final BackupAccountResolver backupAccountResolver;
  private final RehydrationServiceFactory rehydrationServiceFactory;
  private final SettingStore settingStore;
  private final CancellationToken cancellationToken;
  private final MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting;
  private final ArchivePlanner.Factory archivePlannerFactory;
  private final StorageInput.Factory storageInputFactory;
  private final ArchiveInput.Factory mostRecentArchiveFactory;
  /**
   * Two separate backup inputs are opened from the same account, one fed to the planner as
   * stubbing mounts and one as rehydration mounts.
   */
  private final BackupInput.Factory mostRecentBackupFactoryForStubbing;
  private final BackupInput.Factory mostRecentBackupFactoryForRehydration;
  private final MergeCalculationBuilderFactory mergeCalculationBuilderFactory;
  private final StubCalculationBuilderFactory stubCalculationBuilderFactory;
  private final RehydrateCalculationBuilderFactory rehydrateCalculationBuilderFactory;
  private final ArchiveOutput.Factory archiveOutputFactory;
  private final ProgressTracker progressTracker;
  private final StubInput.Factory stubInputFactory;
  private final RehydrateInput.Factory rehydrateInputFactory;
  private final FeatureLicenceCheck featureLicenceCheck;
  private final BooleanScanEntryVisitor scanExclusionFilter;

  /**
   * Package-private constructor that only stores its arguments; nothing is checked or opened until
   * execute runs.
   */
  ArchivingTasklet(
      StringResource strRes,
      ArchivingTaskLogger taskLogger,
      ProgressTracker progressTracker,
      ArchivingPreflightChecks preflightChecks,
      BackupAccountResolver backupAccountResolver,
      RehydrationServiceFactory rehydrationServiceFactory,
      SettingStore settingStore,
      CancellationToken cancellationToken,
      MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting,
      ArchivePlanner.Factory archivePlannerFactory,
      StorageInput.Factory storageInputFactory,
      ArchiveInput.Factory mostRecentArchiveFactory,
      BackupInput.Factory mostRecentBackupFactoryForStubbing,
      BackupInput.Factory mostRecentBackupFactoryForRehydration,
      MergeCalculationBuilderFactory mergeCalculationBuilderFactory,
      StubCalculationBuilderFactory stubCalculationBuilderFactory,
      RehydrateCalculationBuilderFactory rehydrateCalculationBuilderFactory,
      ArchiveOutput.Factory archiveOutputFactory,
      StubInput.Factory stubInputFactory,
      RehydrateInput.Factory rehydrateInputFactory,
      FeatureLicenceCheck featureLicenceCheck,
      BooleanScanEntryVisitor scanExclusionFilter) {
    this.strRes = strRes;
    this.taskLogger = taskLogger;
    this.preflightChecks = preflightChecks;
    this.backupAccountResolver = backupAccountResolver;
    this.rehydrationServiceFactory = rehydrationServiceFactory;
    this.settingStore = settingStore;
    this.cancellationToken = cancellationToken;
    this.maximumConcurrentDevicesSetting = maximumConcurrentDevicesSetting;
    this.archivePlannerFactory = archivePlannerFactory;
    this.storageInputFactory = storageInputFactory;
    this.mostRecentArchiveFactory = mostRecentArchiveFactory;
    this.mostRecentBackupFactoryForStubbing = mostRecentBackupFactoryForStubbing;
    this.mostRecentBackupFactoryForRehydration = mostRecentBackupFactoryForRehydration;
    this.mergeCalculationBuilderFactory = mergeCalculationBuilderFactory;
    this.stubCalculationBuilderFactory = stubCalculationBuilderFactory;
    this.rehydrateCalculationBuilderFactory = rehydrateCalculationBuilderFactory;
    this.archiveOutputFactory = archiveOutputFactory;
    this.progressTracker = progressTracker;
    this.stubInputFactory = stubInputFactory;
    this.rehydrateInputFactory = rehydrateInputFactory;
    this.featureLicenceCheck = featureLicenceCheck;
    this.scanExclusionFilter = scanExclusionFilter;
  }

  /**
   * Steps run strictly in sequence on the calling thread, and any exception from a step propagates
   * out, so a failed check leaves no input, service or pool open.
   */
  @Override
  public Result execute() throws Exception {
    // Preflight checks
    progressTracker.preparing(strRes.format("stublet.checking.requirements"));
    // Checks run before account resolution and licence checks, so a failure here aborts before any
    // backup account is touched.
    preflightChecks.check();

    // Resolve backup account
    progressTracker.preparing(strRes.format("stublet.checking.backup.account"));
    BackupAccountResolver.Result backupAccount = backupAccountResolver.resolve();

    // Preflight licence checks
    progressTracker.preparing(strRes.format("stublet.checking.licences"));
    featureLicenceCheck.check();

    // Create the backup and archive inputs
    try (
        BackupInput backupInputForStubbing = createBackupInputForStubbing(backupAccount);
        BackupInput backupInputForRehydration = createBackupInputForRehydration(backupAccount);
        ArchiveInput archiveInput = createArchiveInput(backupAccount)) {

      // Install Rehydration Service
      progressTracker.preparing(strRes.format("stublet.preparing.rehydration.service"));
      // The service is installed while the backup and archive inputs are open; its supported
      // volumes decide which volumes the storage input covers.
      RehydrationService rehydrationService = rehydrationServiceFactory.install(
          backupAccount.getCredentials(),
          backupAccount.getStoragePlatform().getMainAccountServerHost(),
          backupAccount.getStorageServer(),
          LogLineType.ERROR);
      List<RehydrationServiceVolume> supportedVolumes = rehydrationService.getSupportedVolumes();

      //Prepare archive data
      try (Work work = new Work()) {
        progressTracker.preparing(strRes.format("stublet.preparing.archive"));
        // Opened inside the Work block, so try-with-resources closes the archive output first and
        // only then shuts down the thread pool.
        try (ArchiveOutput archiveOutput = archiveOutputFactory.create(
            backupAccount.getCredentials(),
            backupAccount.getStorageServer())) {

          StorageInput storageInput = storageInputFactory.create(
              backupAccount.getCredentials().getAccountId(),
              supportedVolumes);
          // Plans the mounts before any calculation is queued; the storage input stays in scope
          // because the rehydrate and stub inputs are built from it later.
          List<StubMount> mounts = calculateMountsToProcess(
              storageInput,
              archiveInput,
              backupInputForStubbing,
              backupInputForRehydration,
              archiveOutput);

          // Merge
          progressTracker.scanning(strRes.format("stublet.scanning.local.drives"));
          // Blocks until every mount's merge calculation has finished, so the archive output is
          // complete before commit is called.
          work.archive(backupAccount.getCredentials().getAccountId(), mounts);

          // If the commit yields an interim archive, rehydrate, upload the archive and finalise stubbing
          archiveOutput.commit().ifPresent(interimArchive -> {
            // The interim archive is bound to a resource variable only so it is closed after
            // rehydrate, upload and stub, or when any of them throws.
            try (InterimArchive ignored = interimArchive) {
              // Rehydrate
              progressTracker.rehydrating(strRes.format("stublet.rehydrating.files"));
              // Rehydration must finish before the upload; failures surface as unchecked
              // exceptions, which can leave this lambda where a checked exception could not.
              work.rehydrate(rehydrateInputFactory.create(storageInput, interimArchive));

              // Upload
              progressTracker.uploading(strRes.format("stublet.uploading.archive"));
              // The uploaded archive is opened as a new input and closed once stubbing against it
              // completes.
              try (ArchiveInput newArchive = interimArchive.upload()) {

                // Stub
                progressTracker.stubbing(strRes.format("stublet.stubbing.files"));
                work.stub(stubInputFactory.create(storageInput, newArchive));
              }
            }
          });
        }
      }
    }

    //Summarize the progress
    progressTracker.finalising(strRes.format("stublet.finalising.archive"));
    // Reached only after all inputs, the output and the pool are closed; if any step threw, no
    // summary is logged and no Result is built.
    ArchivingSummary summary = progressTracker.summarize();
    taskLogger.logResults(summary);
    // The Result carries the warning and error flags, success state and issues straight from the
    // summary.
    return new Result(
        summary.warningsEncountered(),
        summary.errorsEncountered(),
        summary.getSuccess(),
        summary.getIssues());
  }

  /**
   * The same preparation-progress object is shown as status and handed to the factory, so the
   * factory's progress reports appear in getStatus while the archive input is prepared.
   */
  private ArchiveInput createArchiveInput(BackupAccountResolver.Result backupAccount) {
    progressTracker.preparing(
        strRes.format("stublet.preparing.previous.archive"),
        progressTracker.getMostRecentArchivePreparationProgress());
    return mostRecentArchiveFactory.create(
        backupAccount.getCredentials(),
        backupAccount.getStorageServer(),
        progressTracker.getMostRecentArchivePreparationProgress());
  }

  /**
   * Same pattern as createArchiveInput, using the rehydration factory and its own progress object.
   */
  private BackupInput createBackupInputForRehydration(
      BackupAccountResolver.Result backupAccount) {
    progressTracker.preparing(
        strRes.format("stublet.preparing.secondary.backup"),
        progressTracker.getMostRecentBackupPreparationProgressForRehydration());
    return mostRecentBackupFactoryForRehydration.create(
        backupAccount.getCredentials(),
        backupAccount.getStorageServer(),
        progressTracker.getMostRecentBackupPreparationProgressForRehydration());
  }

  /**
   * Same pattern as createArchiveInput, using the stubbing factory and its own progress object.
   */
  private BackupInput createBackupInputForStubbing(
      BackupAccountResolver.Result backupAccount) {
    progressTracker.preparing(
        strRes.format("stublet.preparing.primary.backup"),
        progressTracker.getMostRecentBackupPreparationProgressForStubbing());
    return mostRecentBackupFactoryForStubbing.create(
        backupAccount.getCredentials(),
        backupAccount.getStorageServer(),
        progressTracker.getMostRecentBackupPreparationProgressForStubbing());
  }

  @Override
  public ArchivingProgress getStatus() {
    // Delegates to the tracker that execute and the per-mount calculations update.
    return progressTracker.getStatus();
  }

  /**
   * Builds the planner from the storage volumes, then feeds it the mounts of each source before
   * building the list of mounts to process against the archive output.
   */
  private List<StubMount> calculateMountsToProcess(
      StorageInput storage, ArchiveInput archive,
      BackupInput backupForStubbing, BackupInput backupForRehydration,
      ArchiveOutput archiveOutput) throws IOException {
    ArchivePlanner planner = archivePlannerFactory.create(storage.getVolumes());
    storage.getMounts().forEach(planner::addStorageMount);
    archive.getMounts().forEach(planner::addArchiveMount);
    backupForStubbing.getMounts().forEach(planner::addBackupMountForStubbing);
    backupForRehydration.getMounts().forEach(planner::addBackupMountForRehydration);
    return planner.build(archiveOutput);
  }

  /**
   * Unchecked wrapper that lets an interrupt leave waitForCalculations and the lambda in execute
   * without a throws clause.
   */
  private static class StubTaskletInterruptedException extends RuntimeException {
    StubTaskletInterruptedException(InterruptedException e) {
      super(e);
    }

  }

  /**
   * Wraps the calculation's own failure, taken from the ExecutionException's cause, so the stack
   * trace points at the failing work.
   */
  private static class StubTaskletExecutionException extends RuntimeException {
    StubTaskletExecutionException(ExecutionException e) {
      super(e.getCause());
    }

  }

  /**
   * Per-run holder of the thread pool and the queue of calculations; each phase method queues one
   * runnable per mount and then calls waitForCalculations, which runs them all before returning.
   */
  private class Work implements AutoCloseable {

    private final ExecutorService executorService;
    private final CompletionService<Object> completionService;

    /**
     * Calculations queued for the current phase, not threads; waitForCalculations empties it, so
     * each phase starts with an empty list.
     */
    private final List<Runnable> pool = Lists.newArrayList();

    private Work() {
      // Pool size is the concurrent-devices setting floored at 1: a setting of 4 gives 4 threads,
      // 0 or a negative value gives 1. Threads are daemon threads named archival-pool-0,
      // archival-pool-1 and so on.
      executorService = Executors.newFixedThreadPool(
          Math.max(1, maximumConcurrentDevicesSetting.getValue(settingStore)),
          new ThreadFactoryBuilder()
              .setDaemon(true)
              .setNameFormat("archival-pool-%d")
              .build());
      // Completion service hands back futures in the order calculations finish, so the first
      // failure is seen without waiting on earlier-queued mounts.
      completionService = new ExecutorCompletionService<>(executorService);
    }

    /**
     * Submits every queued calculation, then waits for each in completion order; on the first
     * failure it cancels the shared token and throws, without waiting for the calculations still
     * running.
     */
    private void waitForCalculations() {
      int activeCalculationCount = 0;
      // Each runnable is submitted with a throwaway result object and removed from the queue as it
      // is counted.
      for (Iterator<Runnable> iterator = pool.iterator(); iterator.hasNext(); ) {
        Runnable next = iterator.next();
        completionService.submit(next, new Object());
        activeCalculationCount++;
        iterator.remove();
      }

      // The counter matches the number submitted; with three mounts it goes 3, 2, 1, 0 as each
      // take returns.
      while (activeCalculationCount > 0) {
        try {
          completionService.take().get();
          activeCalculationCount--;
        } catch (InterruptedException e) {
          // Cancelling the shared token signals the calculations still running to stop before the
          // interrupt is rethrown unchecked.
          cancellationToken.cancel(CancellationSource.SYSTEM);
          throw new StubTaskletInterruptedException(e);
        } catch (ExecutionException e) {
          // Cancellation is considered normal
          Throwables.throwIfInstanceOf(e.getCause(), CancelledException.class);
          // A CancelledException cause was already rethrown as is by the line above; any other
          // failure cancels the remaining calculations and is rethrown wrapped.
          cancellationToken.cancel(CancellationSource.SYSTEM);
          throw new StubTaskletExecutionException(e);
        }
      }

      // Consulted once more after every calculation has returned, so a cancellation raised during
      // the phase is seen before the caller moves on to the next phase.
      cancellationToken.check();
    }

    /**
     * Builds one merge calculation per mount with listeners that fan each event out to the mount's
     * archive output, its progress tracker and the task log; non-stub entries and scan or process
     * errors go only to the tracker and log. Calculations are queued, then all run in parallel by
     * waitForCalculations.
     */
    private void archive(UUID accountId, List<StubMount> mounts) {
      for (StubMount mount : mounts) {
        ProgressTracker.Mount mountTracker = progressTracker.forMount(mount.getPath());
        ArchiveOutput.Mount archiveOutputMount = mount.getArchiveOutputMount();
        MergeCalculation calculation = mergeCalculationBuilderFactory
            .createBuilder(accountId, mount)
            .cancellationToken(cancellationToken)
            .scanExclusionFilter(scanExclusionFilter)
            // mount start listeners
            .onMountStart(taskLogger::logMountStart)
            .onMountStart(archiveOutputMount::addMountStart)
            // mount end listeners
            .onMountEnd(archiveOutputMount::addMountEnd)
            .onMountEnd(taskLogger::logMountEnd)
            // stub entry listeners
            .onOldStub(archiveOutputMount::addOldStub)
            .onOldStub(mountTracker::addOldStub)
            .onOldStub(taskLogger::logOldStub)
            .onOfflineStub(archiveOutputMount::addOfflineStub)
            .onOfflineStub(mountTracker::addOfflineStub)
            .onOfflineStub(taskLogger::logOfflineStub)
            .onMismatchStub(archiveOutputMount::addMismatchStub)
            .onMismatchStub(mountTracker::addMismatchStub)
            .onMismatchStub(taskLogger::logMismatchStub)
            .onModifiedStub(archiveOutputMount::addModifiedStub)
            .onModifiedStub(mountTracker::addModifiedStub)
            .onModifiedStub(taskLogger::logModifiedStub)
            .onNewStub(archiveOutputMount::addNewStub)
            .onNewStub(mountTracker::addNewStub)
            .onNewStub(taskLogger::logNewStub)
            // non-stub entry listeners
            .onNonStub(mountTracker::addNonStub)
            .onNonStub(taskLogger::logNonStub)
            // removed stub entry listeners
            .onRemovedStub(archiveOutputMount::addRemovedStub)
            .onRemovedStub(mountTracker::addRemovedStub)
            .onRemovedStub(taskLogger::logRemovedStub)
            // node entry listeners
            .onNode(archiveOutputMount::addNode)
            .onLink(archiveOutputMount::addLink)
            .onNodeListingStart(archiveOutputMount::addNodeListingStart)
            .onNodeListingEnd(archiveOutputMount::addNodeListingEnd)
            .onNodeEnd(archiveOutputMount::addNodeEnd)
            // scanning error listeners
            .onNewScanError(mountTracker::addNewScanError)
            .onNewScanError(taskLogger::logNewScanError)
            .onOldScanError(mountTracker::addOldScanError)
            .onOldScanError(taskLogger::logOldScanError)
            // processing error listeners
            .onNewProcessError(mountTracker::addNewProcessError)
            .onNewProcessError(taskLogger::logNewProcessError)
            .onOldProcessError(mountTracker::addOldProcessError)
            .onOldProcessError(taskLogger::logOldProcessError)
            .build();

        // Wrapped so the worker thread carries a name with the phase and mount path while the
        // calculation runs.
        pool.add(nameCalculationThread("Archival (scanning)", mount.getPath(), calculation::execute));
      }
      waitForCalculations();
    }

    /**
     * Queues one stub calculation per mount of the uploaded archive, reporting each stub creation
     * success or failure to the mount tracker and the log, then runs them all.
     */
    private void stub(StubInput input) {
      for (StubInput.Mount mount : input.getMounts()) {
        ProgressTracker.Mount mountTracker = progressTracker.forMount(mount.getPath());
        StubCalculation calculation = stubCalculationBuilderFactory
            .createBuilder(mount.getEntries())
            .cancellationToken(cancellationToken)
            .onNewStubCreationSucceeded(mountTracker::stubCreationSuccess)
            .onNewStubCreationSucceeded(taskLogger::logStubCreationSuccess)
            .onNewStubCreationFailed(mountTracker::stubCreationFailure)
            .onNewStubCreationFailed(taskLogger::logStubCreationFailure)
            .build();

        pool.add(nameCalculationThread("Archival (stubbing)", mount.getPath(), calculation::execute));
      }
      waitForCalculations();
    }

    /**
     * Queues one rehydrate calculation per mount, passing the mount's free-space check as a
     * callback along with its entries, then runs them all.
     */
    private void rehydrate(RehydrateInput input) {
      for (RehydrateInput.Mount mount : input.getMounts()) {
        ProgressTracker.Mount mountTracker = progressTracker.forMount(mount.getPath());
        RehydrateCalculation calculation = rehydrateCalculationBuilderFactory.createBuilder(
            mount::freeSpaceCheck,
            mount.getEntries())
            .cancellationToken(cancellationToken)
            .onStartedStub(mountTracker::rehydrateStartedStub)
            .onRehydrateStub(mountTracker::rehydrateProgressStub)
            .onSuccessStub(mountTracker::rehydrateSuccessStub)
            .onSuccessStub(taskLogger::logStubRehydrationSuccess)
            .onFailureStub(mountTracker::rehydrateFailureStub)
            .onFailureStub(taskLogger::logStubRehydrationFailure)
            .build();

        pool.add(nameCalculationThread("Archival (rehydration)", mount.getPath(), calculation::execute));
      }
      waitForCalculations();
    }

    @Override
    public void close() throws Exception {
      // Stops new submissions but does not wait; calculations still running after a failure
      // continue until they observe the cancelled token.
      executorService.shutdown();
    }

    /**
     * Thread name joins the phase label and the mount's display path using the platform separator,
     * such as "Archival (stubbing) " followed by the path with backslashes on Windows.
     */
    private Runnable nameCalculationThread(String name, TreePath mount, Runnable calculation) {
      return NamedThreadScope.name(name + " " + mount.getDisplayPath(File.separator), calculation);
    }
  }

}
