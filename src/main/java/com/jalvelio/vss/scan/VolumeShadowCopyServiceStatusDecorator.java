/*
 * Wraps a VolumeShadowCopyService so that long-running VSS steps post a user-visible status
 * message before they run and a debug log line after they return. Each client the service creates
 * is wrapped in VssClientStatusDecorator. That client wrapper in turn wraps every backup or
 * restore set it starts in VssBackupSetStatusDecorator or VssRestoreSetStatusDecorator. All three
 * layers share the StringResource and StatusText given to the outer constructor, so messages from
 * initialisation, snapshot creation, release and cancellation all land on one status display.
 * Calls that are not lifecycle steps are forwarded unchanged.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssProviderModel;
import com.jalvelio.vss.VssRestoreSet;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.jalvelio.vsstypes.VssFileRestoreStatus;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates a {@link VolumeShadowCopyService} with the required status updates.
 */
public class VolumeShadowCopyServiceStatusDecorator implements VolumeShadowCopyService {
    /**
     * Shared by the nested decorators. Each debug line is written only when the wrapped call
     * returns normally, so a thrown exception leaves no completion entry and leaves the status
     * text at its in-progress message.
     */
    @SuppressWarnings("WeakerAccess")
    private static final Logger LOGGER = LoggerFactory.getLogger(VolumeShadowCopyServiceStatusDecorator.class);

    /**
     * Message lookup and the status target below are passed unchanged into every decorator created
     * here, so all layers format and publish through the same pair.
     */
    private StringResource strRes;
    private final VolumeShadowCopyService service;
    private final StatusText statusText;

    /**
     * Constructor.
     *
     * @param strRes {@link StringResource} to use.
     * @param service {@link VolumeShadowCopyService} to wrap.
     * @param statusText {@link StatusText} to set.
     */
    @SuppressWarnings("WeakerAccess")
    public VolumeShadowCopyServiceStatusDecorator(
            StringResource strRes, VolumeShadowCopyService service,
            StatusText statusText) {
        this.strRes = strRes;
        this.service = service;
        this.statusText = statusText;
    }

    @Override
    public String getName() {
        return service.getName();
    }

    @Override
    public boolean isSupported() {
        return service.isSupported();
    }

    /**
     * Each client factory method delegates to the wrapped service and wraps whatever client it
     * returns, so callers never receive an undecorated client from this class.
     */
    @Override
    public VssClient createIssueIgnoringClient() {
        return decorate(
                service.createIssueIgnoringClient()
        );
    }

    @Override
    public VssClient createClient(IssueHandler issueHandler) {
        return decorate(
                service.createClient(issueHandler)
        );
    }

    @Override
    public VssClient createPersistingVssClient(IssueHandler issueHandler, String identifier) {
        return decorate(service.createPersistingVssClient(issueHandler, identifier));
    }

    /**
     * Builds a fresh decorator on each call and caches nothing, so two calls give two independent
     * wrappers around the clients passed in.
     */
    private VssClient decorate(VssClient client) {
        return new VssClientStatusDecorator(strRes, client, statusText);
    }

    /**
     * Adds status messages around initialisation and wraps the sets it starts; model, component
     * list and close calls go straight to the inner client.
     */
    private static class VssClientStatusDecorator implements VssClient {

        private final StringResource strRes;
        private final VssClient client;
        private final StatusText statusText;

        VssClientStatusDecorator(StringResource strRes, VssClient client, StatusText statusText) {
            this.strRes = strRes;
            this.client = client;
            this.statusText = statusText;
        }

        /**
         * The status is set before delegating so that it stays visible for the whole, possibly
         * slow, initialisation; the debug line follows only on success.
         */
        @Override
        public void initializeForBackup(CancellationToken cancellationToken, VssBackupSpec spec) {
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.initializing.snapshot"));
            client.initializeForBackup(cancellationToken, spec);
            LOGGER.debug(strRes.format("ui.process.status.complete.0", "Initializing VSS"));
        }

        /**
         * Restore initialisation shows the same snapshot-initialising message as backup, so the
         * display does not distinguish the two at this stage.
         */
        @Override
        public void initializeForRestore(CancellationToken cancellationToken, String backupComponentDocument, UUID[] writersToEnable) {
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.initializing.snapshot"));
            client.initializeForRestore(cancellationToken, backupComponentDocument, writersToEnable);
            LOGGER.debug(strRes.format("ui.process.status.complete.0", "Initializing VSS"));
        }

        @Override
        public VssProviderModel getProviderModel() {
            return client.getProviderModel();
        }

        @Override
        public VssTreeModel getWriterModel() {
            return client.getWriterModel();
        }

        /**
         * The inner client creates the set; wrapping it here is what makes the later start, done
         * and abort calls publish status.
         */
        @Override
        public VssBackupSet startBackupSet(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded) {
            return new VssBackupSetStatusDecorator(strRes, client.startBackupSet(components, componentAdded), statusText);
        }

        /**
         * Two status targets are in play: the caller's statusText goes to the inner client's retry
         * logic, while the returned wrapper reports start, done and abort through this decorator's
         * own field.
         */
        @Override
        public VssBackupSet startBackupSetWithRetries(List<VssWriterComponentId> components,
                                                      VssComponentMessageResolver componentAdded,
                                                      CancellationToken cancellationToken,
                                                      StatusText statusText) {
            return new VssBackupSetStatusDecorator(strRes, client.startBackupSetWithRetries(
                    components, componentAdded, cancellationToken, statusText), this.statusText);
        }

        /**
         * Restore sets are wrapped in VssRestoreSetStatusDecorator, which adds messages only to
         * done and abort.
         */
        @Override
        public VssRestoreSet createRestoreSet(VssComponentRestoreSet components,
                                              VssComponentMessageResolver componentAdded,
                                              VssSubcomponentMessageResolver subcomponentAdded) {
            return new VssRestoreSetStatusDecorator(strRes, client.createRestoreSet(components, componentAdded, subcomponentAdded), statusText);
        }

        @Override
        public List<VssWriterComponents> getWriterComponentsList() {
            return client.getWriterComponentsList();
        }

        @Override
        public VssTreeModel loadWriterModel(Iterable<String> documents) {
            return client.loadWriterModel(documents);
        }

        /**
         * Closing posts no status and is forwarded directly; sets created by this client are
         * separate objects and are not closed here.
         */
        @Override
        public void close() {
            client.close();
        }
    }

    /**
     * Adds status messages to start, done and abort of a backup set; volume lookup, snapshot and
     * XML calls pass through untouched.
     */
    private static class VssBackupSetStatusDecorator implements VssBackupSet {

        private final StringResource strRes;
        private final VssBackupSet backupSet;
        private final StatusText statusText;

        VssBackupSetStatusDecorator(StringResource strRes, VssBackupSet backupSet, StatusText statusText) {
            this.strRes = strRes;
            this.backupSet = backupSet;
            this.statusText = statusText;
        }

        @Override
        public boolean isEnabled() {
            return backupSet.isEnabled();
        }

        @Override
        public boolean isPersistent() {
            return backupSet.isPersistent();
        }

        @Override
        public UUID getId() {
            return backupSet.getId();
        }

        /**
         * The snapshot-creating message is published first, before the inner set starts. A
         * CalculationExecutionException from the inner set propagates and skips the debug line.
         */
        @Override
        public void start(CancellationToken cancellationToken) throws CalculationExecutionException {
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.creating.snapshot"));
            backupSet.start(cancellationToken);
            LOGGER.debug(strRes.format("ui.process.status.complete.0", "Creating snapshot"));
        }

        @Override
        public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
            return backupSet.getExplicitlyIncludedComponents();
        }

        /**
         * The release message is shown before the inner set frees the snapshot.
         */
        @Override
        public void done(CancellationToken cancellationToken) {
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.releasing.snapshot"));
            backupSet.done(cancellationToken);
            LOGGER.debug(strRes.format("ui.process.status.complete.0", "Releasing VSS"));
        }

        @Override
        public String getVolumeNameForPath(String path) throws IOException {
            return backupSet.getVolumeNameForPath(path);
        }

        /**
         * An InterruptedException from the inner abort propagates after the cancelling message has
         * been shown, with no completion log.
         */
        @Override
        public void abort(CancellationSource source) throws InterruptedException {
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.cancelling.snapshot"));
            backupSet.abort(source);
            LOGGER.debug(strRes.format("ui.process.status.complete.0", "Cancelling VSS"));
        }

        @Override
        public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
            return backupSet.isVolumeDeduplicationSupported(mountPoint);
        }

        @Override
        public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume,
                TreePath mountPoint, FileRedirectTracker fileRedirectTracker) {
            return backupSet.createMountPointRedirectionFunction(volume, mountPoint, fileRedirectTracker);
        }

        @Override
        public boolean isVolumeSupported(String volumeName) {
            return backupSet.isVolumeSupported(volumeName);
        }

        @Override
        public VssSnapshot addVolume(String volumeName, VssProvider provider) {
            return backupSet.addVolume(volumeName, provider);
        }

        @Override
        public Optional<VssSnapshot> getForVolume(String volumeName) {
            return backupSet.getForVolume(volumeName);
        }

        /**
         * Per-component success flags are recorded by the inner set without any status update.
         */
        @Override
        public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {
            backupSet.setBackupSucceeded(componentId, succeeded);
        }

        @Override
        public Optional<String> saveAsXML() {
            return backupSet.saveAsXML();
        }

        @Override
        public void close() {
            backupSet.close();
        }
    }

    /**
     * Wrapper for restore sets; only done and abort publish status here.
     */
    private static class VssRestoreSetStatusDecorator implements VssRestoreSet {

        private final StringResource strRes;
        private final VssRestoreSet restoreSet;
        private final StatusText statusText;

        VssRestoreSetStatusDecorator(StringResource strRes, VssRestoreSet restoreSet, StatusText statusText) {
            this.strRes = strRes;
            this.restoreSet = restoreSet;
            this.statusText = statusText;
        }

        @Override
        public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
            return restoreSet.getExplicitlyIncludedComponents();
        }

        /**
         * Unlike the backup wrapper, starting a restore set sets no status message and writes no
         * log line.
         */
        @Override
        public void start(CancellationToken cancellationToken) throws CalculationExecutionException {
            restoreSet.start(cancellationToken);
        }

        @Override
        public void setFileRestoreStatus(VssWriterComponentId componentId, VssFileRestoreStatus status) {
            restoreSet.setFileRestoreStatus(componentId, status);
        }

        /**
         * Uses the same release message and debug text as the backup wrapper.
         */
        @Override
        public void done(CancellationToken cancellationToken) {
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.releasing.snapshot"));
            restoreSet.done(cancellationToken);
            LOGGER.debug(strRes.format("ui.process.status.complete.0", "Releasing VSS"));
        }

        @Override
        public void abort(CancellationSource source) throws InterruptedException {
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.cancelling.snapshot"));
            restoreSet.abort(source);
            LOGGER.debug(strRes.format("ui.process.status.complete.0", "Cancelling VSS"));
        }
    }
}
