/*
 * Coordinates the persisted Capita configuration model with discovered server data, credential
 * encryption and decryption, SQL Server checks, metadata export and report generation. Most public
 * operations start an EnumMap from CapitaTask to Response. They hand that map through every step,
 * and each step records its outcome under its own task key, so the caller gets one result per
 * stage. On the read path the model is loaded from disk, or an empty model is used if none loads.
 * Discovery then builds base modules, and each module's stored credentials are decrypted and
 * passed through offline detection. On the write path a password is injected and encrypted, the
 * module is set and checked for offline state, and the JSON is written only if dump and directory
 * paths validate.
 */
package com.jalvelio.capita.services;

import static com.jalvelio.dto.capita.CapitaModule.DISCOVER;
import static com.jalvelio.dto.capita.CapitaModule.FMS;
import static com.jalvelio.dto.capita.CapitaModule.SIMS;
import static com.jalvelio.dto.capita.CapitaTask.AUTHENTICATION;
import static com.jalvelio.dto.capita.CapitaTask.DATABASE_RETRIEVAL;
import static com.jalvelio.dto.capita.CapitaTask.DUMP_LOCATION_VALIDATION;
import static com.jalvelio.dto.capita.CapitaTask.SQL_CONNECTION;
import static com.jalvelio.dto.capita.CapitaTask.TRANSFER_MODEL;
import static com.jalvelio.dto.capita.CapitaTask.WRITE_JSON;

import com.jalvelio.capita.CapitaDuplicateServerNameException;
import com.jalvelio.capita.CapitaReportModel;
import com.jalvelio.capita.CapitaWhitespacePasswordException;
import com.jalvelio.capita.InvalidCapitaModelConfigurationException;
import com.jalvelio.capita.common.ServerName;
import com.jalvelio.capita.handlers.CapitaConfigurator;
import com.jalvelio.capita.handlers.CapitaInvalidLicenceException;
import com.jalvelio.capita.handlers.CapitaModelIO;
import com.jalvelio.capita.handlers.CapitaModuleFinder;
import com.jalvelio.capita.handlers.CapitaOfflineHandler;
import com.jalvelio.capita.handlers.CapitaTransferModelBuilder;
import com.jalvelio.capita.handlers.CapitaUtils;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.request.Response;
import com.jalvelio.common.request.Response.Failure;
import com.jalvelio.common.request.Response.Success;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaDatabaseRequestServerModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaSqlServerModel;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.authentication.AuthenticationService;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.service.report.ReportContextService;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;
import org.thymeleaf.context.Context;

/**
 * The bean is registered only when WindowsCondition matches. It serves both as a metadata source
 * for export and restore and as a contributor of Capita variables to report templates.
 */
@Service
@Conditional(WindowsCondition.class)
public class CapitaFeatureService implements MetaDataService, ReportContextService {

    /**
     * Used to log credential encryption and decryption failures and metadata serialization
     * failures, alongside the Failure responses that reach callers.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaFeatureService.class);

    private final CapitaConfigurator capitaConfigurator;
    private final CapitaModelIO capitaModelIO;
    private final CapitaTransferModelBuilder capitaTransferModelBuilder;
    private final CapitaSqlServerService capitaSqlServerService;
    private final StringResource strRes;
    private final CapitaDiscoveryService capitaDiscoveryService;
    private final CapitaOfflineHandler capitaOfflineHandler;
    private final CapitaModuleFinder capitaModuleFinder;
    private final CapitaValidationService capitaValidationService;
    /**
     * The licence state is queried on every call through isLicenced and is never cached. A change
     * in licence takes effect on the next operation.
     */
    private final LicensedCheck licensedCheck;

    /**
     * Each public operation creates its own AuthenticationService from this factory and wraps it
     * in a new CapitaAuthenticationService. No authentication state is shared between calls.
     */
    private final AuthenticationServiceFactory authenticationServiceFactory;

    /**
     * Used only by restoreMetaData to put the exported model bytes back under the same tree path.
     */
    private final MetaDataUtils metaDataUtils;

    /**
     * Builds the "CapitaModel.json" tree path. metaData and restoreMetaData must use the same name
     * or an export could not be restored.
     */
    private final TreePathFactory treePathFactory;

    @Autowired
    public CapitaFeatureService(
        CapitaConfigurator capitaConfigurator, CapitaModelIO capitaModelIO,
        CapitaTransferModelBuilder capitaTransferModelBuilder,
        CapitaSqlServerService capitaSqlServerService,
        StringResource strRes,
        CapitaDiscoveryService capitaDiscoveryService,
        CapitaOfflineHandler capitaOfflineHandler,
        CapitaModuleFinder capitaModuleFinder,
        CapitaValidationService capitaValidationService,
        LicensedCheck licensedCheck,
        AuthenticationServiceFactory authenticationServiceFactory, MetaDataUtils metaDataUtils,
        TreePathFactory treePathFactory) {
        this.capitaConfigurator = capitaConfigurator;
        this.capitaModelIO = capitaModelIO;
        this.capitaTransferModelBuilder = capitaTransferModelBuilder;
        this.capitaSqlServerService = capitaSqlServerService;
        this.strRes = strRes;
        this.capitaDiscoveryService = capitaDiscoveryService;
        this.capitaOfflineHandler = capitaOfflineHandler;
        this.capitaModuleFinder = capitaModuleFinder;
        this.capitaValidationService = capitaValidationService;
        this.licensedCheck = licensedCheck;
        this.authenticationServiceFactory = authenticationServiceFactory;
        this.metaDataUtils = metaDataUtils;
        this.treePathFactory = treePathFactory;
    }

    /**
     * The feature id is taken from FeatureType.CAPITA rather than stored here.
     */
    public int getId() {
        return FeatureType.CAPITA.getId();
    }

    /**
     * Delegates deletion of the persisted model. An IOException from the model store reaches the
     * caller unchanged.
     */
    public void removeModel() throws IOException {
        capitaModelIO.removeModel();
    }

    /**
     * Saves one module's user settings. If encryption fails, the map holds an AUTHENTICATION
     * Failure and no WRITE_JSON entry. If path validation fails, the validators' entries are
     * present but WRITE_JSON is absent.
     */
    public Map<CapitaTask, Response> setModule(CapitaModule capitaModule,
        CapitaUserModuleModel moduleModel) {
        Map<CapitaTask, Response> tasks = new EnumMap<>(CapitaTask.class);
        AuthenticationService authenticationService = authenticationServiceFactory.create();
        setModule(capitaModule, moduleModel, authenticationService, tasks);
        return tasks;
    }

    /**
     * Rewrites only the path of the stored model. If nothing loads from disk, the path is set on
     * an empty model and that model is written, so WRITE_JSON reports the result of writing that
     * model.
     */
    public Map<CapitaTask, Response> setPath(String path) {
        Map<CapitaTask, Response> tasks = new EnumMap<>(CapitaTask.class);
        CapitaModel modelDisk = getModelDisk(tasks);
        tasks.put(WRITE_JSON,
            capitaModelIO.setModel(CapitaModel.builder(modelDisk).path(path).build()));
        return tasks;
    }

    /**
     * Returns a TRANSFER_MODEL Success built from the module's decrypted, offline-checked model.
     * Entries from loading and discovery may sit alongside it in the same map.
     */
    public Map<CapitaTask, Response> getTransferModel(CapitaModule capitaModule) {
        Map<CapitaTask, Response> tasks = new EnumMap<>(CapitaTask.class);
        CapitaModel modelDisk = getModelDisk(tasks);
        tasks.put(TRANSFER_MODEL, new Success(capitaTransferModelBuilder
            .build(isLicenced(), getModule(capitaModule, modelDisk, tasks), capitaModule)));
        return tasks;
    }

    /**
     * Builds transfer models for the modules a client may transfer. Without a licence only modules
     * the finder reports as enabled are included. With a licence SIMS, FMS and DISCOVER are always
     * included. The licence flag is read once so the model and the builders agree.
     */
    public Optional<CapitaModel> getTransferModules() {
        boolean licensed = isLicenced();
        // The full decrypted model is loaded here with an empty issue handler and the current
        // time. Issues raised during discovery are not kept.
        CapitaModel model = CapitaModel.builder(getModel(IssueHandler.empty(), Instant.now())).
            licensed(licensed).build();
        // An EnumMap keeps the modules in enum declaration order whatever order they are inserted
        // in.
        Map<CapitaModule, CapitaTransferModel> transferModules = new EnumMap<>(CapitaModule.class);
        if (!licensed) {
            Set<CapitaModule> enabledCapitaModules = getEnabledModules();
            enabledCapitaModules.forEach(
                module -> transferModules
                    .put(module, capitaTransferModelBuilder.build(false, model, module)));
        } else {
            transferModules.put(SIMS, capitaTransferModelBuilder.build(true, model, SIMS));
            transferModules.put(FMS, capitaTransferModelBuilder.build(true, model, FMS));
            transferModules.put(DISCOVER, capitaTransferModelBuilder.build(true, model, DISCOVER));
        }
        CapitaModel capitaModel = capitaConfigurator.setTransferModules(model, transferModules);
        // The result is whatever anyModulePresent returns for the configured model, so an empty
        // Optional is possible even when transfer models were built.
        return capitaModuleFinder.anyModulePresent(capitaModel);
    }

    /**
     * Unlicensed callers get CapitaInvalidLicenceException before any model is loaded. Otherwise
     * the decrypted model is validated against the modules that are enabled in that same model,
     * not in a fresh disk read.
     */
    CapitaModel getValidatedModel(IssueHandler issueHandler, Instant date) {
        if (!isLicenced()) {
            throw new CapitaInvalidLicenceException(strRes.getString("capita.invalid.license"));
        }
        CapitaModel model = getModel(issueHandler, date);
        capitaValidationService.validateUserSettings(model, getEnabledModules(model));
        return model;
    }

    /**
     * Uses a new AuthenticationService for the decryption chain.
     */
    public CapitaModel getModel(IssueHandler issueHandler, Instant date) {
        return getModel(authenticationServiceFactory.create(), issueHandler, date);
    }

    /**
     * Outcomes of the disk load and of discovery are recorded into throwaway maps and discarded.
     * Only the returned model and anything added to the issue handler survive the call.
     */
    public CapitaModel getModel(AuthenticationService authenticationService, IssueHandler issueHandler, Instant date) {
        CapitaAuthenticationService capitaAuthenticationService =
            new CapitaAuthenticationService(authenticationService, strRes);
        CapitaModel modelDisk = getModelDisk(new EnumMap<>(CapitaTask.class));
        Map<CapitaModule, CapitaBaseModuleModel> baseModules = capitaDiscoveryService
            .buildModel(modelDisk, issueHandler, new HashMap<>(), date);
        // The three modules are processed in a chain, SIMS then FMS then DISCOVER, each taking the
        // previous step's model as input. The result holds all three modules decrypted and
        // offline-checked. Optional.ofNullable covers modules that discovery did not return.
        CapitaModel capitaModelSimsDecrypted = getCapitaModelWithCredentials(SIMS,
            capitaAuthenticationService, modelDisk,
            Optional.ofNullable(baseModules.get(SIMS)));
        CapitaModel capitaModelFmsDecrypted = getCapitaModelWithCredentials(FMS,
            capitaAuthenticationService, capitaModelSimsDecrypted,
            Optional.ofNullable(baseModules.get(FMS)));
        return getCapitaModelWithCredentials(DISCOVER, capitaAuthenticationService,
            capitaModelFmsDecrypted,
            Optional.ofNullable(baseModules.get(DISCOVER)));
    }

    /**
     * Lists databases on the requested server and then asks the offline handler to detect custom
     * databases. DATABASE_RETRIEVAL holds that detection result, not the raw listing.
     */
    public Map<CapitaTask, Response> getDatabases(CapitaDatabaseRequestServerModel server) {
        Map<CapitaTask, Response> tasks = new EnumMap<>(CapitaTask.class);
        CapitaModule capitaModule = server.getCapitaModule();
        CapitaAuthenticationService capitaAuthenticationService =
            new CapitaAuthenticationService(authenticationServiceFactory.create(), strRes);
        CapitaModel modelDisk = getModelDisk(tasks);
        Map<CapitaModule, CapitaBaseModuleModel> baseModules =
            capitaDiscoveryService.buildModel(modelDisk, IssueHandler.empty(), tasks, Instant.now());
        Set<CapitaBaseDatabaseModel> databases = new HashSet<>();
        // Fills the databases set in place. When credentials cannot be obtained the set stays
        // empty, yet custom-database detection below still runs against it.
        getDatabasesList(capitaAuthenticationService, modelDisk, capitaModule, baseModules, server,
            tasks, databases);
        tasks.put(DATABASE_RETRIEVAL, capitaOfflineHandler
            .detectCustomDatabases(modelDisk, capitaModule, databases, server));
        return tasks;
    }

    /**
     * Runs three checks in order: the duplicate-name check, which throws before anything is
     * connected; dump path validation, only if a dump path was supplied; and credential retrieval
     * followed by the SQL connection test.
     */
    public Map<CapitaTask, Response> checkServerConnection(CapitaVerifyServerModel server)
        throws CapitaDuplicateServerNameException, InvalidCapitaModelConfigurationException {
        Map<CapitaTask, Response> tasks = new EnumMap<>(CapitaTask.class);
        CapitaModule capitaModule = server.getCapitaModule();
        CapitaAuthenticationService capitaAuthenticationService =
            new CapitaAuthenticationService(authenticationServiceFactory.create(), strRes);
        CapitaModel capitaModel = getModelDisk(tasks);
        detectServerNameDuplication(server, capitaModel);
        // The dump path is validated with true as the second argument, and the result is stored
        // under DUMP_LOCATION_VALIDATION.
        server.getDumpPath().ifPresent(path -> tasks.put(DUMP_LOCATION_VALIDATION,
            capitaValidationService.validatePath(path, true)));
        checkConnection(capitaAuthenticationService, capitaModel, capitaModule, server, tasks);
        return tasks;
    }

    /**
     * Throws if another server in the same module already has an equal name. The server whose id
     * matches the one under test is skipped, so editing a server does not clash with itself. For
     * example, an existing id1 "SQL01" checked against request id1 "SQL01" passes, but request id2
     * "SQL01" throws.
     */
    private void detectServerNameDuplication(CapitaVerifyServerModel serverToTest,
        CapitaModel model) {
        Map<CapitaModule, CapitaUserModuleModel> user = model.getUser();
        CapitaModule capitaModule = serverToTest.getCapitaModule();
        if (user.containsKey(capitaModule)) {
            Set<CapitaUserServerModel> servers = user.get(capitaModule).getServers();
            for (CapitaUserServerModel server : servers) {
                if (!Objects.equals(server.getId(), serverToTest.getId())
                    && compareServerName(serverToTest, model, capitaModule, server)) {
                    throw new CapitaDuplicateServerNameException(
                        server.getServer() + " already configured");
                }
            }
        }
    }

    /**
     * A user server entry may have no name of its own. In that case its name is taken from the
     * base server with the same id in the disk model's base section. If that lookup fails,
     * InvalidCapitaModelConfigurationException is thrown naming the server under test. Names are
     * compared through ServerName instances.
     */
    private boolean compareServerName(
        CapitaVerifyServerModel serverToTest, CapitaModel model,
        CapitaModule capitaModule, CapitaUserServerModel server) {
        String serverName = server.getServer().orElseGet(
            () -> Optional.ofNullable(model.getBase().get(capitaModule))
                .flatMap(module -> CapitaUtils
                    .getBaseServerModel(
                        module.getServers(), server.getId()))
                .map(CapitaBaseServerModel::getServer)
                .orElseThrow(() -> new InvalidCapitaModelConfigurationException(
                    "No base reference found for " + serverToTest.getServer())));
        return Objects.equals(new ServerName(serverName),
            new ServerName(serverToTest.getServer()));
    }

    /**
     * Always true. Whether the feature is usable depends on isEnabled instead.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * The setting store is ignored. Enablement depends only on the model on disk.
     */
    public boolean isEnabled(SettingStore store) {
        return isEnabled();
    }

    /**
     * True when the module finder reports at least one enabled module. A missing model counts as
     * an empty model, and therefore as disabled when the finder finds nothing in it.
     */
    boolean isEnabled() {
        return !getEnabledModules().isEmpty();
    }

    /**
     * Yields at most one item. The list is empty when no model is stored or serialization fails.
     * The cancellation token is not consulted.
     */
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        return capitaModelIO
            .getModel(new EnumMap<>(CapitaTask.class))
            .flatMap(this::getMetaDataItem)
            .map(Collections::singletonList).orElse(Collections.emptyList());
    }

    /**
     * A serialization failure is logged and turned into an empty Optional, so metadata export
     * carries on without the Capita entry instead of failing.
     */
    private Optional<MetaDataItem> getMetaDataItem(CapitaModel model) {
        try {
            return Optional.of(new MetaDataItem(
                treePathFactory.create("CapitaModel.json"),
                capitaModelIO.toBytes(model)));
        } catch (IOException e) {
            LOGGER.error(strRes.format("json.failed.read.0", "CapitaModel.json"), e);
            return Optional.empty();
        }
    }

    /**
     * Restoration is handed to MetaDataUtils under the same "CapitaModel.json" path that metaData
     * exports.
     */
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        metaDataUtils
            .restoreMeta(metaData, treePathFactory.create("CapitaModel.json"));
    }

    byte[] toBytes(CapitaModel model) throws IOException {
        return capitaModelIO.toBytes(model);
    }

    /**
     * Load outcomes go into a discarded map, so a read failure silently yields the modules of an
     * empty model.
     */
    Set<CapitaModule> getEnabledModules() {
        CapitaModel modelDisk = getModelDisk(new EnumMap<>(CapitaTask.class));
        return getEnabledModules(modelDisk);
    }

    Set<CapitaModule> getEnabledModules(CapitaModel modelDisk) {
        return capitaModuleFinder.findEnabledModules(modelDisk);
    }

    /**
     * Reads the model from configLocation rather than the default store. Template variables are
     * set only when a model is found there; otherwise the context is left unchanged after the
     * status message.
     */
    @Override
    public void append(Context context, Path configLocation, StatusText statusText,
        boolean fsrEnabled, SettingStore settingStore, ReportType reportType) {
        statusText.set(StatusLevel.INFO, strRes
            .format("ui.selection.report.preparing.info",
                strRes.getString("ui.selection.report.capita")));
        // Variables set: "sims", "fms" and "discover" hold per-server report lists, and
        // "simsDirectory" maps directory display names to paths.
        capitaModelIO.getModel(new EnumMap<>(CapitaTask.class), configLocation)
            .ifPresent(model -> {
                context.setVariable("sims",
                    createReportModel(model, SIMS));
                context.setVariable("simsDirectory", getSimsDirectory(model));
                context.setVariable("fms",
                    createReportModel(model, FMS));
                context.setVariable("discover",
                    createReportModel(model, DISCOVER));
            });
    }

    /**
     * Only selected SIMS directories are kept. Each is keyed by its display name and mapped to its
     * configured path, or to the directory's default path when none is set. Collectors.toMap
     * throws IllegalStateException if two selected directories share a display name.
     */
    private Map<String, String> getSimsDirectory(CapitaModel model) {
        return model.getUser().getOrDefault(SIMS, CapitaUserModuleModel.builder().build())
            .getDirectories().entrySet().stream()
            .filter(entry -> entry.getValue().isSelected()).collect(
                Collectors.toMap(
                    entry -> entry.getKey().getDisplayName(),
                    entry -> entry.getValue().getPath()
                        .orElse(entry.getKey().getDefaultPath())));
    }

    /**
     * Produces one report entry per user server of the module. Each entry pairs the name resolved
     * by CapitaUtils.getServerName with the names of that server's databases. A module absent from
     * the user section yields an empty list.
     */
    private List<CapitaReportModel> createReportModel(CapitaModel capitaModel,
        CapitaModule module) {
        Function<CapitaUserServerModel, List<String>> mapDatabases =
            server -> server.getDatabases()
                .stream().map(CapitaUserDatabaseModel::getName)
                .collect(Collectors.toList());
        return capitaModel.getUser().getOrDefault(module, CapitaUserModuleModel.builder().build())
            .getServers().stream()
            .map(server -> new CapitaReportModel(
                CapitaUtils.getServerName(server, module, capitaModel),
                mapDatabases.apply(server)))
            .collect(Collectors.toList());
    }

    /**
     * The caller's task map is handed to the loader. When no model is returned, an empty model
     * built with default builder values stands in, so callers never receive null.
     */
    private CapitaModel getModelDisk(Map<CapitaTask, Response> tasks) {
        return capitaModelIO.getModel(tasks)
            .orElse(CapitaModel.builder().build());
    }

    /**
     * Password injection reads the model already on disk, so settings that arrive without a
     * password can keep a stored one before the credentials are encrypted.
     */
    private void setModule(CapitaModule capitaModule, CapitaUserModuleModel moduleModel,
        AuthenticationService authenticationService,
        Map<CapitaTask, Response> tasks) {
        CapitaAuthenticationService capitaAuthenticationService =
            new CapitaAuthenticationService(authenticationService, strRes);
        CapitaModel modelDisk = getModelDisk(tasks);
        Optional<CapitaUserModuleModel> capitaUserModelWithEncryption =
            getCapitaModelWithEncryption(modelDisk, capitaModule, moduleModel,
                capitaAuthenticationService, tasks);
        // Nothing is written when encryption fails. The AUTHENTICATION Failure is then the only
        // result recorded after loading.
        capitaUserModelWithEncryption
            .ifPresent(userModel -> setModuleToDisk(modelDisk, capitaModule, userModel, tasks));
    }

    /**
     * Discovery runs before the module is merged so offline detection can compare against freshly
     * discovered base servers. The model is written only after both path checks pass.
     */
    private void setModuleToDisk(CapitaModel modelDisk, CapitaModule capitaModule,
        CapitaUserModuleModel userModuleModelEncryptedCredentials,
        Map<CapitaTask, Response> tasks) {
        Map<CapitaModule, CapitaBaseModuleModel> baseModules = capitaDiscoveryService.buildModel(
            modelDisk, IssueHandler.empty(), tasks, Instant.now());
        CapitaModel capitaModelWithEncryptedCredentials = capitaConfigurator
            .setModule(modelDisk, capitaModule, userModuleModelEncryptedCredentials);
        CapitaModel capitaModelWithOffline =
            capitaOfflineHandler.detectOffline(capitaModelWithEncryptedCredentials, capitaModule,
                Optional.ofNullable(baseModules.get(capitaModule)));
        // The two checks short-circuit: when dump paths fail, directory paths are not validated
        // and leave no entry in the task map.
        if (capitaValidationService
            .validateDumpPaths(capitaModelWithOffline, capitaModule, tasks)
            && capitaValidationService
            .validateDirPaths(capitaModelWithOffline, capitaModule, tasks)) {
            tasks.put(WRITE_JSON, capitaModelIO.setModel(capitaModelWithOffline));
        }
    }

    private CapitaModel getModule(CapitaModule capitaModule,
        AuthenticationService authenticationService, CapitaModel modelDisk,
        Map<CapitaTask, Response> tasks) {
        CapitaAuthenticationService capitaAuthenticationService =
            new CapitaAuthenticationService(authenticationService, strRes);
        Map<CapitaModule, CapitaBaseModuleModel> baseModules =
            capitaDiscoveryService.buildModel(modelDisk, IssueHandler.empty(), tasks, Instant.now());
        return getCapitaModelWithCredentials(capitaModule, capitaAuthenticationService, modelDisk,
            Optional.ofNullable(baseModules.get(capitaModule)));
    }

    /**
     * When the module has user settings, their decrypted credentials replace the stored ones
     * before offline detection. Otherwise offline detection runs on the model unchanged. Both
     * branches end in detectOffline.
     */
    private CapitaModel getCapitaModelWithCredentials(
        CapitaModule capitaModule,
        CapitaAuthenticationService capitaAuthenticationService,
        CapitaModel discoveredCapitaModel,
        Optional<CapitaBaseModuleModel> discoveredBase) {
        if (discoveredCapitaModel.getUser().containsKey(capitaModule)) {
            CapitaUserModuleModel userModuleModelDecryptedCredentials =
                capitaAuthenticationService
                    .decryptionServersCredentials(discoveredCapitaModel, capitaModule);
            CapitaModel capitaModelWithDecryptedCredentials = capitaConfigurator
                .setModule(discoveredCapitaModel, capitaModule,
                    userModuleModelDecryptedCredentials);
            return capitaOfflineHandler.detectOffline(capitaModelWithDecryptedCredentials,
                capitaModule, discoveredBase);
        }
        return capitaOfflineHandler
            .detectOffline(discoveredCapitaModel, capitaModule, discoveredBase);
    }

    /**
     * Any exception thrown during injection or encryption is caught, logged and recorded as an
     * AUTHENTICATION Failure. An empty result tells setModule to skip the write.
     */
    private Optional<CapitaUserModuleModel> getCapitaModelWithEncryption(
        CapitaModel modelDisk, CapitaModule capitaModule,
        CapitaUserModuleModel moduleModel,
        CapitaAuthenticationService capitaAuthenticationService,
        Map<CapitaTask, Response> tasks) {
        try {
            CapitaUserModuleModel userModuleModelInjectedPassword =
                capitaAuthenticationService
                    .injectPassword(modelDisk, capitaModule, moduleModel);
            return Optional.of(capitaAuthenticationService
                .encryptServersCredentials(userModuleModelInjectedPassword));
        } catch (Exception ex) {
            String message = strRes.getString("authentication.failed.encrypt");
            LOGGER.error(message, ex);
            tasks.put(AUTHENTICATION, new Failure(message));
        }
        return Optional.empty();
    }

    /**
     * Convenience overload that uses a fresh AuthenticationService.
     */
    private CapitaModel getModule(CapitaModule capitaModule, CapitaModel modelDisk,
        Map<CapitaTask, Response> tasks) {
        return getModule(capitaModule, authenticationServiceFactory.create(), modelDisk,
            tasks);
    }

    /**
     * The database listing runs only when credentials were obtained. The name-to-id references are
     * built only in that case.
     */
    private void getDatabasesList(CapitaAuthenticationService capitaAuthenticationService,
        CapitaModel modelDisk, CapitaModule capitaModule,
        Map<CapitaModule, CapitaBaseModuleModel> baseModules,
        CapitaDatabaseRequestServerModel server, Map<CapitaTask, Response> tasks,
        Set<CapitaBaseDatabaseModel> databases) {
        Optional<CredentialsModel> credentials =
            getCredentialsModel(capitaAuthenticationService, modelDisk, capitaModule,
                server, tasks);
        credentials.ifPresent(creds -> {
            Map<String, UUID> databaseNameReferences = createDatabaseNameReferences(
                modelDisk, capitaModule,
                baseModules, server);
            capitaSqlServerService
                .listDatabases(new ServerName(server.getServer()), creds,
                    tasks, databases, databaseNameReferences);
        });
    }

    /**
     * Merges database name-to-id pairs for the requested server id from three sources in order:
     * discovered base, disk base, then user settings. A later source overwrites an earlier one for
     * the same name. For example, "SIMS" mapped to X by discovery and to Y in user settings ends
     * up as Y.
     */
    private Map<String, UUID> createDatabaseNameReferences(
        CapitaModel capitaModel,
        CapitaModule capitaModule,
        Map<CapitaModule, CapitaBaseModuleModel> baseDiscovered,
        CapitaDatabaseRequestServerModel requestServer) {
        UUID serverId = requestServer.getId();
        Map<String, UUID> referenceMap = new HashMap<>();
        if (baseDiscovered.containsKey(capitaModule)) {
            CapitaUtils.getBaseServerModel(baseDiscovered
                .get(capitaModule).getServers(), serverId).ifPresent(
                    server -> server.getDatabases()
                        .forEach(database -> referenceMap
                            .put(database.getName(), database.getId()))
                );
        }
        Map<CapitaModule, CapitaBaseModuleModel> baseDisk = capitaModel.getBase();
        if (baseDisk.containsKey(capitaModule)) {
            CapitaUtils.getBaseServerModel(baseDisk
                .get(capitaModule).getServers(), serverId).ifPresent(
                    server -> server
                        .getDatabases().forEach(
                            database -> referenceMap
                                .put(database.getName(),
                                    database.getId()))
                );
        }
        Map<CapitaModule, CapitaUserModuleModel> user = capitaModel.getUser();
        if (user.containsKey(capitaModule)) {
            CapitaUtils
                .getUserServerModel(user.get(capitaModule)
                    .getServers(), serverId)
                .ifPresent(server -> server.getDatabases()
                    .forEach(database -> referenceMap
                        .put(database.getName(), database.getId())));
        }
        return referenceMap;
    }

    /**
     * The whitespace check throws CapitaWhitespacePasswordException out of the lambda uncaught. In
     * that case SQL_CONNECTION is never recorded, though AUTHENTICATION is already a Success.
     */
    private void checkConnection(
        CapitaAuthenticationService capitaAuthenticationService,
        CapitaModel capitaModel, CapitaModule capitaModule,
        CapitaVerifyServerModel server,
        Map<CapitaTask, Response> tasks) {
        Optional<CredentialsModel> credentials =
            getCredentialsModel(capitaAuthenticationService, capitaModel, capitaModule,
                server, tasks);
        credentials.ifPresent(creds -> {
            String password = creds.getPassword();
            // leading or trailing whitespace in the password is rejected
            if (password.trim().length() != password.length()) {
                // For example, "secret " has length 7 but trims to 6, so it is rejected here
                // before any connection is attempted.
                throw new CapitaWhitespacePasswordException(
                    strRes.getString("capita.whitespace.password.unsupported"));
            }
            tasks.put(SQL_CONNECTION, capitaSqlServerService
                .verifyConnection(new ServerName(server.getServer()), creds));
        });
    }

    /**
     * AUTHENTICATION is recorded as Success once injection returns, even if the model then holds
     * no credentials and an empty Optional is returned. Any exception becomes a Failure whose
     * message includes the server name.
     */
    private Optional<CredentialsModel> getCredentialsModel(
        CapitaAuthenticationService capitaAuthenticationService,
        CapitaModel capitaModel, CapitaModule capitaModule,
        CapitaSqlServerModel server, Map<CapitaTask, Response> tasks) {
        try {
            AuthenticationModel authenticationModel =
                capitaAuthenticationService
                    .injectPassword(capitaModel, capitaModule, server);
            tasks.put(AUTHENTICATION,
                new Success(strRes.getString("authentication.successful.decrypt")));
            return authenticationModel.getCredentials();
        } catch (Exception ex) {
            String message = MessageFormat.format(
                strRes.getString("capita.authentication.failed.decrypt.0"),
                server.getServer());
            tasks.put(AUTHENTICATION, new Failure(message));
            LOGGER.error(message, ex);
        }
        return Optional.empty();
    }

    /**
     * Each call asks the injected check again.
     */
    private boolean isLicenced() {
        return licensedCheck.check();
    }

    /**
     * Single-method hook injected into the constructor, supplying the licence state that gates
     * validated models and the full transfer-module set.
     */
    public interface LicensedCheck {

        boolean check();
    }
}
