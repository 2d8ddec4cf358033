/*
 * Runs a VSS backup or restore session against native backup components objects. `api()` creates
 * and initializes the native API lazily on first use. `createComponents` builds one backup
 * components object, which `initializeForBackup` or `initializeForRestore` then configures. Those
 * two methods also gather writer metadata into `writerMetadata`, which `getWriterModel` turns into
 * a tree model. Every later session call goes through `initialized()` and so throws
 * `IllegalStateException` until one of them has run. Every native HRESULT passes through `check`,
 * and `close` releases the components and the API and clears all session state.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssProviderModel;
import com.jalvelio.vss.VssRestoreSet;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssVolumeProviderSupplier;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.basic.BasicVssWriterComponent;
import com.jalvelio.vss.basic.BasicVssWriterComponents;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeModelFactory;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;
import com.jalvelio.vsstypes.VssComponentType;
import com.jalvelio.vsstypes.VssFileRestoreStatus;
import com.jalvelio.vsstypes.VssProviderType;
import com.jalvelio.vsstypes.VssRestoreType;
import com.jalvelio.vsstypes.VssRetryException;
import com.jalvelio.vsstypes.VssWriterId;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinError;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VSS session on one IVssBackupComponents object. COM is initialized for the thread that
 * initializes the client, so a client is used and closed on one thread.
 */
class Win32VssClient implements VssClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssClient.class);

    /**
     * Attempts per snapshot set: with 3 attempts and a 60,000 ms delay, two rejections cost two
     * one-minute pauses, and a third rejection is rethrown.
     */
    private static final int MAX_SNAPSHOT_SET_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MILLIS = 60_000L;

    /**
     * GUID_NULL: VSS picks the provider of the volume.
     */
    static final VssProvider SYSTEM_PROVIDER = new Provider(new UUID(0, 0), VssProviderType.VSS_PROV_UNKNOWN,
            "default", "");

    private final StringResource strRes;
    private final Win32VssApiService apiService;
    private final VssTreeModelFactory treeModelFactory;
    private final VssSnapshotRegistry snapshotRegistry;
    private final ThreadControl threadControl;
    private final VssVolumeProviderSupplier volumeProviderSupplier;
    private final IssueHandler issueHandler;
    /**
     * When present, backups use the `APP_ROLLBACK` context whatever the spec says, and the name is
     * handed to every backup set.
     */
    private final Optional<String> persistentName;
    /**
     * Passed unchanged to `createBackupComponents` each time a components object is created.
     */
    private final int timeout;

    /**
     * Null until `api()` first runs and again after `close`, so the next `api()` call builds a
     * fresh one.
     */
    private VssApi api;
    /**
     * Null means not initialized: `createComponents` requires null and `initialized()` requires
     * non-null, so each client holds at most one components object at a time.
     */
    private VssBackupComponents components;
    /**
     * Empty until `gatherWriterMetadata` runs; also stays empty for a backup with writers
     * disabled, and is reset to empty by `close`.
     */
    private List<VssWriterMetadata> writerMetadata = ImmutableList.of();

    Win32VssClient(StringResource strRes, Win32VssApiService apiService, VssTreeModelFactory treeModelFactory,
            VssSnapshotRegistry snapshotRegistry, ThreadControl threadControl,
            VssVolumeProviderSupplier volumeProviderSupplier, IssueHandler issueHandler, Optional<String> persistentName,
            int timeout) {
        this.strRes = strRes;
        this.apiService = apiService;
        this.treeModelFactory = treeModelFactory;
        this.snapshotRegistry = snapshotRegistry;
        this.threadControl = threadControl;
        this.volumeProviderSupplier = volumeProviderSupplier;
        this.issueHandler = issueHandler;
        this.persistentName = persistentName;
        this.timeout = timeout;
    }

    @Override
    public void initializeForBackup(CancellationToken cancellationToken, VssBackupSpec spec) {
        // Throws `IllegalStateException` if this client was already initialized and not closed
        // since.
        createComponents();
        check("IVssBackupComponents::InitializeForBackup", components.initializeForBackup());
        // Context choice, e.g. no persistent name and writers enabled gives `BACKUP`, writers
        // disabled gives `FILE_SHARE_BACKUP`, and any persistent name gives `APP_ROLLBACK` even
        // with writers enabled.
        VssSnapshotContext context = persistentName.isPresent() ? VssSnapshotContext.APP_ROLLBACK
                : spec.isWritersEnabled() ? VssSnapshotContext.BACKUP : VssSnapshotContext.FILE_SHARE_BACKUP;
        check("IVssBackupComponents::SetContext", components.setContext(context));
        check("IVssBackupComponents::SetBackupState",
                components.setBackupState(true, spec.isSystemState(), spec.getType(), false));
        // With writers disabled no metadata is gathered, so `getWriterModel` builds its tree from
        // an empty list.
        if (spec.isWritersEnabled()) {
            // An empty writer array skips `EnableWriterClasses` entirely rather than passing an
            // empty array.
            if (spec.getWriters().length > 0) {
                check("IVssBackupComponents::EnableWriterClasses", components.enableWriterClasses(spec.getWriters()));
            }
            // Cancellation is checked only before the metadata gathering step, which waits for the
            // asynchronous operation to finish.
            cancellationToken.check();
            gatherWriterMetadata();
        }
    }

    @Override
    public void initializeForRestore(CancellationToken cancellationToken, String backupComponentDocument,
            UUID[] onlyEnable) {
        createComponents();
        check("IVssBackupComponents::InitializeForRestore", components.initializeForRestore(backupComponentDocument));
        // As for backup, an empty `onlyEnable` array skips the call to `EnableWriterClasses`.
        if (onlyEnable.length > 0) {
            check("IVssBackupComponents::EnableWriterClasses", components.enableWriterClasses(onlyEnable));
        }
        cancellationToken.check();
        gatherWriterMetadata();
    }

    @Override
    public VssProviderModel getProviderModel() {
        List<VssProvider> providers = Lists.newArrayList();
        AtomicReference<VssEnumObject> enumOut = new AtomicReference<>();
        // The enumerator arrives through the out reference; `initialized()` makes this throw
        // before any native call if the client was not initialized.
        check("IVssBackupComponents::Query", initialized().query(VssObjectType.VSS_OBJECT_PROVIDER, enumOut));
        // The enumerator and each per-provider holder and properties object are closed as soon as
        // their values are copied into a `Provider`.
        try (VssEnumObject objects = enumOut.get()) {
            while (objects.hasNext()) {
                try (VssObjectPropertiesHolder holder = objects.next();
                     VssProviderProperties properties = new VssProviderProperties(holder)) {
                    providers.add(new Provider(properties.getProviderId(), properties.getProviderType(),
                            properties.getProviderName(), properties.getProviderVersion()));
                }
            }
        }
        // The returned model works on this immutable copy taken now; `findById` is a linear scan
        // and yields empty for an unknown id.
        ImmutableList<VssProvider> list = ImmutableList.copyOf(providers);
        return new VssProviderModel() {
            @Override
            public Optional<VssProvider> findById(UUID providerId) {
                return list.stream().filter(p -> p.getId().equals(providerId)).findFirst();
            }

            @Override
            public Collection<VssProvider> getProviders() {
                return list;
            }

            @Override
            public boolean isSupported() {
                // Unsupported exactly when the provider query enumerated nothing.
                return !list.isEmpty();
            }
        };
    }

    @Override
    public VssTreeModel getWriterModel() {
        // Called only for its precondition check; the result is discarded.
        initialized();
        return treeModelFactory.create(writerMetadata);
    }

    @Override
    public VssTreeModel loadWriterModel(Iterable<String> writerDocuments) {
        // Uses `api()` and not `initialized()`, so saved writer documents can be loaded before or
        // without initializing for backup or restore.
        Win32VssMetadataReader reader = new Win32VssMetadataReader(strRes, api().getWin32Services());
        List<VssWriterMetadata> documents = Lists.newArrayList();
        for (String document : writerDocuments) {
            VssExamineWriterMetadata metadata = api().createExamineWriterMetadata(strRes, document);
            try {
                documents.add(reader.read(metadata));
            }
            finally {
                // Each metadata object is released even when reading it throws, and before the
                // next document is parsed.
                api().getWin32Services().releaseComObject(metadata.getHandle());
            }
        }
        return treeModelFactory.create(documents);
    }

    @Override
    public VssBackupSet startBackupSet(List<VssWriterComponentId> components,
            VssComponentMessageResolver componentAdded) {
        addComponents(components, componentAdded);
        return startSnapshotSet(components);
    }

    /**
     * A snapshot set rejected with a retryable VSS error (another set in progress) is started
     * again after a pause; the components are added once.
     */
    @Override
    public VssBackupSet startBackupSetWithRetries(List<VssWriterComponentId> components,
            VssComponentMessageResolver componentAdded, CancellationToken cancellationToken, StatusText statusText) {
        // Components are added once, outside the loop, so a retried `StartSnapshotSet` does not
        // add them again.
        addComponents(components, componentAdded);
        // Unbounded loop whose exits are a returned set, a rethrow on attempt 3, an interrupted
        // sleep or a cancellation.
        for (int attempt = 1; ; attempt++) {
            try {
                return startSnapshotSet(components);
            }
            catch (VssRetryException ex) {
                if (attempt >= MAX_SNAPSHOT_SET_ATTEMPTS) {
                    throw ex;
                }
                LOGGER.warn("Starting the snapshot set failed (attempt {} of {}), retrying", attempt,
                        MAX_SNAPSHOT_SET_ATTEMPTS, ex);
                // The retry reason is shown to the user during the pause as well as logged.
                statusText.set(StatusLevel.INFO, ex.getMessage());
                try {
                    threadControl.sleep(RETRY_DELAY_MILLIS);
                }
                catch (InterruptedException ie) {
                    // Calls `threadControl.interrupt()` on interruption and ends the retries with
                    // the VSS exception, not `InterruptedException`.
                    threadControl.interrupt();
                    throw ex;
                }
                // A cancellation during the pause stops retrying before the next attempt.
                cancellationToken.check();
            }
        }
    }

    private void addComponents(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded) {
        VssBackupComponents backup = initialized();
        for (VssWriterComponentId component : components) {
            // An absent logical path is passed as null.
            check("IVssBackupComponents::AddComponent", backup.addComponent(component.getWriterId().getClassId(),
                    component.getWriterId().getInstanceId(), component.getType(),
                    component.getLogicalPath().orElse(null), component.getName()));
            // The resolver may produce no message, in which case nothing is logged for that
            // component.
            componentAdded.resolve(component).ifPresent(LOGGER::info);
        }
    }

    /**
     * The set's volumes take their providers from the VSS settings over the providers installed now.
     */
    private VssBackupSet startSnapshotSet(List<VssWriterComponentId> components) {
        VssBackupComponents backup = initialized();
        AtomicReference<UUID> snapshotSetId = new AtomicReference<>();
        // The new snapshot set id comes back through the out reference and is read only after
        // `check` has passed.
        check("IVssBackupComponents::StartSnapshotSet", backup.startSnapshotSet(snapshotSetId));
        // The provider model is queried afresh on each call, so every retry attempt re-enumerates
        // the providers; the component list is copied so later changes by the caller do not reach
        // the set.
        return new Win32VssBackupSet(strRes, backup, snapshotRegistry, snapshotSetId.get(), persistentName,
                ImmutableList.copyOf(components), volumeProviderSupplier.create(getProviderModel()), issueHandler);
    }

    @Override
    public VssRestoreSet createRestoreSet(VssComponentRestoreSet components,
            VssComponentMessageResolver componentAdded, VssSubcomponentMessageResolver subcomponentAdded) {
        VssBackupComponents restore = initialized();
        List<VssWriterComponentId> included = Lists.newArrayList();
        for (VssComponentRestoreSet.Entry entry : components.getComponents()) {
            VssWriterComponentId component = entry.getComponentId();
            // Each top-level component is marked selected before its subcomponents are added, and
            // the true argument is passed with it.
            check("IVssBackupComponents::SetSelectedForRestore", restore.setSelectedForRestore(
                    component.getWriterId().getClassId(), component.getType(),
                    component.getLogicalPath().orElse(null), component.getName(), true));
            componentAdded.resolve(component).ifPresent(LOGGER::info);
            for (VssWriterComponentId sub : entry.getSubComponentIds()) {
                check("IVssBackupComponents::AddRestoreSubcomponent", restore.addRestoreSubComponent(
                        component.getWriterId().getClassId(), component.getType(),
                        component.getLogicalPath().orElse(null), component.getName(),
                        sub.getLogicalPath().orElse(""), sub.getName(), false));
                subcomponentAdded.resolve(sub, component).ifPresent(LOGGER::info);
            }
            included.add(component);
        }
        // The restore type is set only after every component and subcomponent has been selected.
        check("IVssBackupComponents::SetRestoreState", restore.setRestoreState(VssRestoreType.VSS_RTYPE_BY_COPY));
        // Only top-level component ids go into the restore set; subcomponents are not listed.
        return new Win32VssRestoreSet(strRes, restore, ImmutableList.copyOf(included));
    }

    @Override
    public List<VssWriterComponents> getWriterComponentsList() {
        VssBackupComponents backup = initialized();
        Win32Services win32 = api().getWin32Services();
        AtomicInteger count = new AtomicInteger();
        // The count is fetched first and each writer is then read by index from 0 to count minus
        // 1.
        check("IVssBackupComponents::GetWriterComponentsCount", backup.getWriterComponentsCount(count));
        List<VssWriterComponents> list = Lists.newArrayList();
        for (int i = 0; i < count.get(); i++) {
            AtomicLong handle = new AtomicLong();
            check("IVssBackupComponents::GetWriterComponents", backup.getWriterComponents(i, handle));
            VssWriterComponentsExt writer = new VssWriterComponentsExt(handle.get());
            try {
                list.add(readWriterComponents(win32, writer));
            }
            finally {
                // Each writer object is released even when reading its components throws.
                writer.release();
            }
        }
        return list;
    }

    private VssWriterComponents readWriterComponents(Win32Services win32, VssWriterComponentsExt writer) {
        AtomicReference<UUID> instanceId = new AtomicReference<>();
        AtomicReference<UUID> classId = new AtomicReference<>();
        check("IVssWriterComponentsExt::GetWriterInfo", writer.getWriterInfo(instanceId, classId));
        AtomicInteger count = new AtomicInteger();
        check("IVssWriterComponentsExt::GetComponentCount", writer.getComponentCount(count));
        ImmutableList.Builder<VssWriterComponent> components = ImmutableList.builder();
        for (int i = 0; i < count.get(); i++) {
            AtomicLong handle = new AtomicLong();
            check("IVssWriterComponentsExt::GetComponent", writer.getComponent(i, handle));
            try {
                VssWriterComponentExt component = new VssWriterComponentExt(win32, handle.get());
                AtomicReference<VssComponentType> type = new AtomicReference<>();
                AtomicReference<String> name = new AtomicReference<>();
                AtomicReference<String> logicalPath = new AtomicReference<>();
                AtomicBoolean succeeded = new AtomicBoolean();
                AtomicInteger partialFiles = new AtomicInteger();
                AtomicInteger mappings = new AtomicInteger();
                AtomicInteger directedTargets = new AtomicInteger();
                check("IVssComponent::GetComponentType", component.getComponentType(type));
                check("IVssComponent::GetComponentName", component.getComponentName(name));
                check("IVssComponent::GetLogicalPath", component.getLogicalPath(logicalPath));
                // The HRESULT is kept because S_FALSE here passes `check` yet changes the meaning
                // of `succeeded`.
                int hr = check("IVssComponent::GetBackupSucceeded", component.getBackupSucceeded(succeeded));
                check("IVssComponent::GetPartialFileCount", component.getPartialFileCount(partialFiles));
                check("IVssComponent::GetAlternateLocationMappingCount",
                        component.getAlternateLocationMappingCount(mappings));
                check("IVssComponent::GetDirectedTargetCount", component.getDirectedTargetCount(directedTargets));
                // S_FALSE: the writer has not reported the backup's outcome.
                Optional<Boolean> backupSucceeded = hr == WinError.S_FALSE.intValue() ? Optional.empty() : Optional.of(succeeded.get());
                components.add(new BasicVssWriterComponent(type.get(), Optional.ofNullable(name.get()),
                        Optional.ofNullable(logicalPath.get()), backupSucceeded, partialFiles.get(),
                        mappings.get(), directedTargets.get()));
            }
            finally {
                // The component handle is released through `win32` even if one of the getters
                // throws.
                win32.releaseComObject(handle.get());
            }
        }
        // The writer id pairs the class and instance ids reported by `GetWriterInfo`.
        return new BasicVssWriterComponents(new VssWriterId(classId.get(), instanceId.get()), components.build());
    }

    @Override
    public void close() {
        // Metadata is freed before the components object is released.
        try {
            if (components != null) {
                components.freeWriterMetaData();
                components.release();
            }
        }
        finally {
            // State is cleared and the API closed in finally, so a failing free or release still
            // leaves the client closed and ready to initialize again.
            components = null;
            writerMetadata = ImmutableList.of();
            if (api != null) {
                api.close();
                api = null;
            }
        }
    }

    private void createComponents() {
        // Makes a second initialization without an intervening `close` fail instead of leaking the
        // existing components object.
        Preconditions.checkState(components == null, "VSS client already initialized");
        components = api().createBackupComponents(strRes, timeout);
    }

    private void gatherWriterMetadata() {
        // `runAsync` waits for gathering to finish, so the metadata count below reflects all
        // responding writers.
        runAsync(strRes, "IVssBackupComponents::GatherWriterMetadata", components::gatherWriterMetadata);
        Win32VssMetadataReader reader = new Win32VssMetadataReader(strRes, api().getWin32Services());
        AtomicInteger count = new AtomicInteger();
        check("IVssBackupComponents::GetWriterMetadataCount", components.getWriterMetadataCount(count));
        List<VssWriterMetadata> documents = Lists.newArrayList();
        for (int i = 0; i < count.get(); i++) {
            AtomicReference<UUID> instanceId = new AtomicReference<>();
            AtomicLong handle = new AtomicLong();
            check("IVssBackupComponents::GetWriterMetadata", components.getWriterMetadata(i, instanceId, handle));
            try {
                // Each document is copied into model objects while its handle is still valid, and
                // the handle is released in finally.
                documents.add(reader.read(new VssExamineWriterMetadata(api().getWin32Services(), handle.get())));
            }
            finally {
                api().getWin32Services().releaseComObject(handle.get());
            }
        }
        // Replaced only after every document has been read, so a failure part way leaves the
        // previous list in place.
        writerMetadata = ImmutableList.copyOf(documents);
    }

    private VssApi api() {
        if (api == null) {
            VssApi created = apiService.newApi();
            int hr = created.initialize();
            // On failure the half-initialized API is closed and `api` stays null, so a later call
            // tries again from scratch.
            if (W32Errors.FAILED(hr)) {
                created.close();
                throw VssErrors.resolveCOM(strRes, "CoInitializeSecurity", hr);
            }
            api = created;
        }
        return api;
    }

    private VssBackupComponents initialized() {
        Preconditions.checkState(components != null, "VSS client not initialized");
        return components;
    }

    /**
     * Instance shortcut that supplies this client's string resource to the static check.
     */
    private int check(String function, int hr) {
        return check(strRes, function, hr);
    }

    /**
     * Throws the VSS exception for a failed HRESULT, else returns it.
     */
    static int check(StringResource strRes, String function, int hr) {
        // `FAILED` is true only for negative HRESULTs, so success codes such as S_FALSE are
        // returned for callers to test.
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, function, hr);
        }
        return hr;
    }

    /**
     * Starts an asynchronous backup components operation and waits for it to finish.
     */
    static void runAsync(StringResource strRes, String function, AsyncCall call) {
        AtomicReference<VssAsync> async = new AtomicReference<>();
        // If starting fails, `check` throws before the try, so there is no async object to close.
        check(strRes, function, call.start(async));
        // The async object is closed after waiting, including when `waitForCompletion` throws.
        try (VssAsync a = async.get()) {
            a.waitForCompletion(function);
        }
    }

    /**
     * A backup components call that starts an asynchronous operation.
     */
    @FunctionalInterface
    interface AsyncCall {
        /**
         * Receives the async object through the out reference and returns the HRESULT of starting
         * the operation.
         */
        int start(AtomicReference<VssAsync> async);
    }

    /**
     * Immutable provider value built from enumerated properties, or fixed for the system default.
     */
    private static final class Provider implements VssProvider {
        private final UUID id;
        private final VssProviderType type;
        private final String name;
        private final String version;

        Provider(UUID id, VssProviderType type, String name, String version) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.version = version;
        }

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public VssProviderType getType() {
            return type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            // Formats as name, space, version, then id and type in parentheses.
            return name + " " + version + " (" + id + ", " + type + ")";
        }
    }
}
