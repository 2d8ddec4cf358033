/*
 * Moves each location that requests it from its source folder to its destination folder, and
 * reports progress while doing so. `execute` first runs pre-move actions on every location and
 * builds one worker per requested location. It then sums the bytes to copy, copies every worker's
 * files, persists the model and deletes the source files; post-move actions run when the
 * preparation transaction closes. The copier and deleter report bytes and steps to one progress
 * helper, which `getStatus` reads and combines into one percentage over the copy, delete and
 * cancel phases. On cancellation during copy, each worker removes only the target files it began
 * copying, and the cancellation is rethrown.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.DirectoryCopier;
import com.jalvelio.common.file.DirectoryDeleter;
import com.jalvelio.common.file.DirectoryFileCollector;
import com.jalvelio.common.file.DirectorySizeCalculator;
import com.jalvelio.common.file.VisitedDirectoryTraits;
import com.jalvelio.common.locations.LocationType;
import com.jalvelio.common.progress.ByteProgressCallback;
import com.jalvelio.common.progress.StepProgressCallback;
import com.jalvelio.dto.tasks.MoveLocationsProgress;
import com.jalvelio.dto.tasks.MoveLocationsSuccess;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.service.locations.MoveLocationsModel.Location;
import com.jalvelio.service.tasks.Tasklet;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveLocationsTasklet implements Tasklet {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoveLocationsTasklet.class);
    private final StringResource stringResource;
    private final MoveLocationsModel model;
    private final DirectoryCopier.Worker copierWorker;
    /**
     * Shared by every worker as the byte and step callback of the copier and deleter, and read by
     * `getStatus`, so all phases of one move accumulate in one instance.
     */
    private MoveLocationsProgressHelper progressHelper;

    public MoveLocationsTasklet(StringResource stringResource, MoveLocationsModel model, DirectoryCopier.Worker copierWorker) {
        this.stringResource = stringResource;
        this.progressHelper = new MoveLocationsProgressHelper();
        this.model = model;
        this.copierWorker = copierWorker;
    }

    /**
     * Holds one lazily created `Progress` per phase (copy, delete, cancel) and merges them into an
     * overall 0–100 figure. A phase counts as started only once its message is set.
     */
    private static class MoveLocationsProgressHelper implements ByteProgressCallback, StepProgressCallback {

        /**
         * Each field is atomic on its own, but `max`, `pos` and `message` are not read together as
         * one snapshot, so a reader may pair a new position with an older maximum.
         */
        static class Progress {
            final AtomicLong max = new AtomicLong(0);
            final AtomicLong pos = new AtomicLong(0);
            final AtomicReference<String> message = new AtomicReference<>();

            void setMax(long value) {
                max.set(value);
            }

            void setMessage(String message) {
                this.message.set(message);
            }

            void progressBy(long value) {
                pos.addAndGet(value);
            }

            /**
             * Stays empty until a message has been set, so a phase that has only received a
             * maximum or progress steps is not reported at all.
             */
            Optional<TaskProgress> toTaskProgress() {
                if (message.get() != null) {
                    TaskProgress progress = new TaskProgress();
                    progress.setMinimum(0);
                    progress.setMaximum(max.get());
                    progress.setPosition(pos.get());
                    progress.setMessage(message.get());
                    return Optional.of(progress);
                } else {
                    return Optional.empty();
                }
            }
        }

        private final AtomicReference<Progress> copyProgress = new AtomicReference<>();
        private final AtomicReference<Progress> deleteProgress = new AtomicReference<>();
        private final AtomicReference<Progress> cancelProgress = new AtomicReference<>();

        /**
         * The copy phase fills 0–80 of the overall percentage; the delete or cancel phase fills
         * the remaining 20 or the rest left after copying.
         */
        final static double COPY_PROGRESS_PERCENT_MAX = 80;

        /**
         * Returns 0 for a zero denominator, so a phase with no bytes or files contributes nothing
         * instead of producing NaN or Infinity.
         */
        private double safeDivide(long num, long denom) {
            if (denom == 0) {
                return 0;
            } else {
                return (double) num / denom;
            }
        }

        private static TaskProgress createPercentageProgress(double withPosition) {
            TaskProgress progress = new TaskProgress();
            progress.setMinimum(0);
            progress.setMaximum(100);
            progress.setPosition(Math.round(withPosition));
            return progress;
        }

        /**
         * The cancel phase wins once it has a message: copy fraction times 80, plus the rest times
         * the cancel fraction. For example, 50 of 200 bytes copied gives 20, and 3 of 4 files
         * reverted adds 80 × 0.75, for 80 in total. Otherwise, copy fraction times 80 plus delete
         * fraction times 20: 200 of 200 bytes and 5 of 10 files gives 80 + 10 = 90. With no copy
         * message either, the result is empty.
         */
        private Optional<TaskProgress> getTotalProgress() {
            Optional<TaskProgress> optCopyProgress = getCopyProgress().toTaskProgress();
            Optional<TaskProgress> optDeleteProgress = getDeleteProgress().toTaskProgress();
            Optional<TaskProgress> optCancelProgress = getCancelProgress().toTaskProgress();
            TaskProgress totalProgress = null;
            if (optCancelProgress.isPresent()) {
                TaskProgress cancelProgress = optCancelProgress.get();
                long copyProgressPos = optCopyProgress.map(TaskProgress::getPosition).orElse(0l);
                long copyProgressMax = optCopyProgress.map(TaskProgress::getMaximum).orElse(0l);
                double totalProgressCopyPercentage = safeDivide(copyProgressPos, copyProgressMax) * COPY_PROGRESS_PERCENT_MAX;
                double cancelQuotient = safeDivide(cancelProgress.getPosition(), cancelProgress.getMaximum());
                double remainderPercentage = (100 - totalProgressCopyPercentage);
                long pos = Math.round(totalProgressCopyPercentage + remainderPercentage * cancelQuotient);
                // A computed position of 0 is shown as 100; for example, nothing was copied and
                // the cancel phase has no eligible files (a maximum of 0).
                totalProgress = createPercentageProgress(pos == 0 ? 100 : pos);
                totalProgress.setMessage(cancelProgress.getMessage());
            } else if (optCopyProgress.isPresent()) {
                TaskProgress copyProgress = optCopyProgress.get();
                double totalProgressCopyPercentage = safeDivide(copyProgress.getPosition(), copyProgress.getMaximum()) * COPY_PROGRESS_PERCENT_MAX;
                double totalProgressDeletePercentage = optDeleteProgress.map((deleteProgress) ->
                    (100 - COPY_PROGRESS_PERCENT_MAX) * safeDivide(deleteProgress.getPosition(), deleteProgress.getMaximum())
                ).orElse(0.0);
                totalProgress = createPercentageProgress(Math.round(totalProgressCopyPercentage + totalProgressDeletePercentage));
                // The delete message replaces the copy message once deletion has started, while
                // the percentage keeps the copy share.
                if (optDeleteProgress.isPresent()) {
                    totalProgress.setMessage(optDeleteProgress.get().getMessage());
                } else {
                    totalProgress.setMessage(copyProgress.getMessage());
                }
            }
            return Optional.ofNullable(totalProgress);
        }

        private Progress getCopyProgress() {
            return lazilyCreatedProgress(copyProgress::get, copyProgress::set);
        }

        private Progress getDeleteProgress() {
            return lazilyCreatedProgress(deleteProgress::get, deleteProgress::set);
        }

        private Progress getCancelProgress() {
            return lazilyCreatedProgress(cancelProgress::get, cancelProgress::set);
        }

        /**
         * Creates and stores a `Progress` on first access, so later calls return the same instance
         * and setters called before any read are kept.
         */
        private Progress lazilyCreatedProgress(Supplier<Progress> progressSupplier, Consumer<Progress> progressSetter) {
            if (progressSupplier.get() == null) {
                progressSetter.accept(new Progress());
            }
            return progressSupplier.get();
        }

        @Override
        public void progressByBytes(long progress) {
            // Every byte callback counts toward the copy phase, including bytes copied before a
            // cancellation.
            getCopyProgress().progressBy(progress);
        }

        /**
         * Once the cancel phase has a message, step callbacks count toward the cancel phase instead
         * of the delete phase.
         */
        @Override
        public void progressBySteps(long stepCount) {
            Progress cancel = cancelProgress.get();
            if (cancel == null || cancel.message.get() == null) {
                getDeleteProgress().progressBy(stepCount);
            } else {
                getCancelProgress().progressBy(stepCount);
            }
        }

        void setCopyProgressMessage(String copyProgressMessage) {
            getCopyProgress().setMessage(copyProgressMessage);
        }

        void setDeleteProgressMessage(String deleteProgressMessage) {
            getDeleteProgress().setMessage(deleteProgressMessage);
        }

        public void setCancelProgressMessage(String cancelProgressMessage) {
            getCancelProgress().setMessage(cancelProgressMessage);
        }

        void setMaximumBytesCopyable(long maximumBytesCopyable) {
            getCopyProgress().setMax(maximumBytesCopyable);
        }

        void setTotalFilesDeletable(long totalFilesDeletable) {
            getDeleteProgress().setMax(totalFilesDeletable);
        }

        public void setTotalFilesCancellable(long totalFilesCancellable) {
            getCancelProgress().setMax(totalFilesCancellable);
        }

        /**
         * Builds a fresh snapshot on each call, so repeated status polls reflect the latest atomic
         * values.
         */
        public MoveLocationsProgress getProgress() {
            return new MoveLocationsProgress(
                    getTotalProgress(),
                    getCopyProgress().toTaskProgress(),
                    getDeleteProgress().toTaskProgress(),
                    getCancelProgress().toTaskProgress()
            );
        }
    }

    @Override
    public MoveLocationsProgress getStatus() {
        return progressHelper.getProgress();
    }

    /**
     * The default methods do nothing and report zero, which is exactly the behaviour of the worker
     * for a location with nothing to move.
     */
    private interface MoveLocationWorker {
        static final Logger LOGGER = LoggerFactory.getLogger(MoveLocationWorker.class);

        default void doCopy() {

        }

        default void doDelete() {

        }

        default void doCancellation() {

        }

        default long getTotalBytesCopyable() {
            return 0;
        }

        default int getDeletionWarningCount() {
            return 0;
        }

        default long getTotalFilesCopyable() {
            return 0;
        }

        default long getFileTotalEligibleForDeletionDuringCancel() {
            return 0;
        }

        /**
         * Used when source and destination are equal or the source folder does not exist. It adds
         * nothing to any total and performs no copy, delete or cancel.
         */
        static MoveLocationWorker fromEmptySource() {
            return new MoveLocationWorker() {};
        }

        /**
         * Joins the copier's per-file callbacks with the move steps, so the `DirectoryCopier`
         * created in `doCopy` calls back into this same worker for each file and directory.
         */
        interface CancellableMoveLocationWorker extends DirectoryCopier.Worker, MoveLocationWorker {
        }

        static MoveLocationWorker fromValidSource(StringResource stringResource,
                                                  MoveLocationsModel.Location traits,
                                                  List<File> files,
                                                  MoveLocationsProgressHelper progressHelper,
                                                  DirectoryCopier.Worker copierWorker
                                                  ) {
            return new CancellableMoveLocationWorker() {

                // Incremented by both the delete and the cancel passes, and summed by `execute` to
                // flag deletion failures in the result.
                private int deletionWarningCount;

                // Records every target path passed to `copyFile`, so a cancellation removes only
                // files this move wrote and leaves files already in the destination untouched.
                private HashSet<Path> targetFilesEligibleForDeletionDuringCancel = new HashSet<>();

                @Override
                public long getFileTotalEligibleForDeletionDuringCancel() {
                    return targetFilesEligibleForDeletionDuringCancel.size();
                }

                @Override
                public void copyFile(Path source, Path target, ByteProgressCallback progressIncrementer) throws IOException {
                    // The path is recorded before copying, so a partly written file from an
                    // interrupted copy is also removed on cancel.
                    targetFilesEligibleForDeletionDuringCancel.add(target);
                    copierWorker.copyFile(source, target, progressIncrementer);
                }

                @Override
                public void prepareTargetDirectory(Path source, Path target) throws IOException {
                    copierWorker.prepareTargetDirectory(source, target);
                }

                @Override
                public void doCopy() {
                    // Exceptions other than the two caught here pass through unchanged, which is
                    // how `execute` receives `CancelledException`. The caught failures are turned
                    // into `FatalMoveLocationsException`, which ends the move before anything is
                    // persisted.
                    try {
                        LOGGER.info("Copying {} files from {} to {}", traits.getLocationType(), traits.source(), traits.destination());
                        progressHelper.setCopyProgressMessage(stringResource.format("locations.move.copying.0.files.from.1.to.2", traits.getLocationType().getKey(), traits.source(), traits.destination()));
                        // The destination is created before the copy starts, since a missing root
                        // would otherwise fail the directory copy.
                        createDestinationDirectoryIfNotPresent(traits.destination());
                        new DirectoryCopier(traits, this).setProgressCallback(progressHelper).copyDirectories();
                    } catch (DirectoryCopier.VisitFailure ex) {
                        throw new FatalMoveLocationsException(stringResource.format("locations.move.failed.to.visit.folder.0.during.copy", ex.getPath()), ex);
                    } catch (IOException ex) {
                        throw new FatalMoveLocationsException(stringResource.format("locations.move.failed.during.copy.from.folder.0.to.1", traits.source(), traits.destination()), ex);
                    }
                }

                // Both callbacks return `CONTINUE`, so one failure never stops the walk.
                class DirectoryDeleterFailureHandler implements DirectoryDeleter.FailureHandler {
                    @Override
                    public FileVisitResult onFileDeleteFailure(Path path, IOException ex) throws IOException {
                        LOGGER.warn(stringResource.format("locations.move.failed.to.delete.file.0", path.toString()), ex);
                        deletionWarningCount++;
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult onDirectoryDeleteFailure(Path path, IOException ex) throws IOException {
                        String error = stringResource.format("locations.move.failed.to.delete.folder.0", path.toString());
                        // A folder still holding files that failed or were excluded from deletion
                        // is expected to remain, so it is logged at info and not counted as a
                        // warning.
                        if (ex instanceof DirectoryNotEmptyException) {
                            LOGGER.info(error, ex);
                        } else {
                            LOGGER.warn(error, ex);
                            deletionWarningCount++;
                        }
                        return FileVisitResult.CONTINUE;
                    }
                }

                @Override
                public void doCancellation() {
                    try {
                        // The cancel message must be set before the deleter runs:
                        // `progressBySteps` only routes steps to the cancel phase once this
                        // message exists, and otherwise would add them to the delete phase.
                        progressHelper.setCancelProgressMessage(stringResource.format("locations.move.reverting.changes", traits.getLocationType().getKey(), traits.destination()));
                        new DirectoryDeleter(
                            stringResource,
                            new VisitedDirectoryTraits() {
                                @Override
                                public Path source() {
                                    return traits.destination();
                                }

                                @Override
                                public boolean includeDirectory(Path directory, BasicFileAttributes attributes) {
                                    //Files are the only thing we restrict here. Everything else is just part of the greater whole.
                                    return true;
                                }

                                @Override
                                public boolean includeFile(Path file, BasicFileAttributes attributes) {
                                    return targetFilesEligibleForDeletionDuringCancel.contains(file);
                                }
                            },
                            new DirectoryDeleterFailureHandler()
                        ).setProgressCallback(progressHelper).deleteDirectory();
                    } catch (IOException ex) {
                        //This is a deeper level than the problem of partial files. An IOException in this scope is something more serious,
                        //like not able to visit the root folder in the first place. We shouldn't even be here.
                        LOGGER.warn(stringResource.format("locations.move.cancel.failed.to.delete.root.0", traits.destination().toString()), ex);
                        deletionWarningCount++;
                    }
                }

                @Override
                public void doDelete() {
                    try {
                        // This deletes from the source using the location's own traits, so its
                        // inclusion rules decide which files and folders are removed.
                        progressHelper.setDeleteProgressMessage(stringResource.format("locations.move.deleting.0.files.from.1", traits.getLocationType().getKey(), traits.source()));
                        new DirectoryDeleter(
                                stringResource,
                                traits,
                                new DirectoryDeleterFailureHandler()
                        ).setProgressCallback(progressHelper).deleteDirectory();
                    } catch (IOException ex) {
                        LOGGER.warn(stringResource.format("locations.move.failed.to.delete.root.0", traits.source().toString()), ex);
                        deletionWarningCount++;
                    }
                }

                @Override
                public long getTotalBytesCopyable() {
                    // Computed from the collected file list on each call; `execute` calls it once
                    // per worker to set the copy maximum.
                    return DirectorySizeCalculator.calculateSize(files);
                }

                @Override
                public int getDeletionWarningCount() {
                    return deletionWarningCount;
                }

                @Override
                public long getTotalFilesCopyable() {
                    // `execute` sums this across workers as the delete phase's maximum step count.
                    return files.size();
                }

                private void createDestinationDirectoryIfNotPresent(Path destination) {
                    //The copy needs the destination folder to exist; failing to create it aborts the whole move.
                    try {
                        Files.createDirectories(destination);
                    } catch(IOException ex) {
                        throw new FatalMoveLocationsException(stringResource.format("locations.move.failed.to.create.destination.folder.0", destination), ex);
                    }
                }
            };
        }
    }

    /**
     * Tracks only the locations whose pre-move actions succeeded. On close, including when
     * `execute` throws, it runs their post-move actions; post-move failures are logged and never
     * thrown.
     */
    class LocationPreparationTransaction implements AutoCloseable {
        private List<Location> locations = new ArrayList<>();

        @Override
        public void close() {
            locations.forEach(this::performPostMoveAction);
        }

        private void prepareLocation(Location location) {
            try {
                location.performPreMoveActions();
            } catch (Exception ex) {
                throw new FatalMoveLocationsException(stringResource.format("locations.move.failed.to.perform.pre.move.actions.for.location.0", location.getLocationType().getKey()), ex);
            }
            // The location is added only after its pre-move actions succeed, so a location that
            // failed is never given post-move actions.
            locations.add(location);
        }

        private void performPostMoveAction(Location location) {
            try {
                location.performPostMoveActions();
            } catch (Exception ex) {
                LOGGER.warn(stringResource.format("locations.move.failed.to.perform.post.move.actions.for.location.0", location.getLocationType().getKey()), ex);
            }
        }
    }

    @Override
    public Result execute() throws Exception {
        List<Location> locations = model.getLocations();
        try (LocationPreparationTransaction transaction = new LocationPreparationTransaction()) {
            // Every location is prepared, including those that do not request a move; the first
            // failure aborts the move, and close still runs for the locations already prepared.
            locations.forEach(transaction::prepareLocation);
            List<MoveLocationWorker> workers = locations
                    .stream()
                    .filter(Location::isMoveToDestinationRequested)
                    .map(this::createWorker)
                    .collect(Collectors.toList());
            // The byte total is fixed before any copy starts, so copy progress moves from 0 toward
            // this sum.
            progressHelper.setMaximumBytesCopyable(
                    workers.stream().mapToLong(MoveLocationWorker::getTotalBytesCopyable).sum()
            );
            try {
                workers.forEach(MoveLocationWorker::doCopy);
            } catch (CancelledException cancelled) {
                // Summed after copying stops, so the total counts only files that reached
                // `copyFile` before the cancellation.
                progressHelper.setTotalFilesCancellable(
                        workers.stream().mapToLong(MoveLocationWorker::getFileTotalEligibleForDeletionDuringCancel).sum()
                );
                workers.forEach(MoveLocationWorker::doCancellation);
                // Rethrown after reverting, so the model is not persisted and the sources are not
                // deleted.
                throw cancelled;
            }
            // The new locations are persisted only after every copy succeeded and before any
            // source file is removed, so a later deletion failure still leaves the model pointing
            // at the complete copy.
            model.persistLocations();
            progressHelper.setTotalFilesDeletable(
                    workers.stream().mapToLong(MoveLocationWorker::getTotalFilesCopyable).sum()
            );

            workers.forEach(MoveLocationWorker::doDelete);
            // Deletion and cancel failures never throw. They only set this flag, which goes into
            // both the `Result` and the success payload.
            int totalDeletionWarnings = workers.stream().mapToInt(MoveLocationWorker::getDeletionWarningCount).sum();
            boolean deletionFailuresPresent = totalDeletionWarnings > 0;
            return new Result(deletionFailuresPresent, false, createSuccessResult(locations, deletionFailuresPresent), Collections.emptyList());
        }
    }

    /**
     * Includes every location, whether moved or not. Guava's `ImmutableMap.Builder.build` throws
     * if two locations share a location type.
     */
    private MoveLocationsSuccess createSuccessResult(List<Location> locations, boolean deletionFailuresPresent) {
        ImmutableMap.Builder<LocationType, MoveLocationsSuccess.LocationModel> builder = ImmutableMap.builder();
        for (Location location: locations) {
            builder.put(
                location.getLocationType(),
                new MoveLocationsSuccess.LocationModel(
                    location.destination().toFile().getAbsolutePath(),
                    location.isMoveToDestinationRequested()
                )
            );
        }
        return new MoveLocationsSuccess(builder.build(), deletionFailuresPresent);
    }

    /**
     * A location whose source equals its destination gets an empty worker, so its files are
     * neither copied nor deleted.
     */
    private MoveLocationWorker createWorker(Location location) {
        try {
            if (!location.destination().equals(location.source())) {
                List<File> files = new DirectoryFileCollector(location).collect();
                return MoveLocationWorker.fromValidSource(stringResource, location, files, progressHelper, copierWorker);
            }
        } catch (NoSuchFileException ex) {
            //A source folder that was never created holds nothing to copy. Just log.
            LOGGER.info(stringResource.format("locations.move.failed.to.collect.files.from.0", location.source()), ex);
        } catch (IOException ex) {
            //Files that cannot be listed cannot be copied, so the move fails before the new location is persisted.
            throw new FatalMoveLocationsException(stringResource.format("locations.move.failed.to.collect.files.from.0", location.source()), ex);
        }
        return MoveLocationWorker.fromEmptySource();
    }
}
