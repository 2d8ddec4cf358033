/*
 * Drives a settings view for one module. It loads a transfer model over REST through the async
 * request service, keeps its user and base parts, and replays them to listeners as named
 * property-change events: directory paths, selection flags and server entries. Edits to the shared
 * and DMS directories or to servers are merged with the stored user model into a new user module
 * model and posted back to the same endpoint. A successful directory save reloads the data and
 * re-reads the configuration. Methods that call the REST service assert a background thread, and
 * the load and remove entry points assert the UI thread.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaServerResponse;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.settings.DataDirectorySetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

public class CapitaViewController {

    private final static Logger LOGGER = LoggerFactory.getLogger(CapitaViewController.class);
    private final StringResource strRes;
    private final RestService restService;
    private final AsyncRequestService requestService;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private final UiPreconditions uiPreconditions = new UiPreconditions();

    /**
     * Cached result of computeDataSelected and normally changed only through setDataSelected;
     * loadModel's default handler clears it without firing so that the next recompute can fire
     * "hasSelection" again for a fresh model.
     */
    private boolean dataSelected;

    private final CapitaModule capitaModule;
    private final EventBus eventBus;
    /**
     * Directory ids whose user entry is marked selected, rebuilt by addUserModelValues and
     * published as "simsBackupCategories".
     */
    private List<CapitaDirectoryId> backedUpCategories;

    /**
     * Paths and selection flags as last set by the view or read from the models;
     * saveSimsConfiguration sends these values and validateSimsConfiguration checks them first.
     */
    private String sharedPath;
    private String dmsPath;
    private boolean sharedPathSelected;
    private boolean dmsPathSelected;
    private final DataDirectorySetting dataDirectorySetting;
    private final UiSettings uiSettings;

    /**
     * Replaced by setModel and reloadData; both stay null until the first load, which most readers
     * check, but removeServer dereferences userModel directly and so needs a loaded model.
     */
    CapitaUserModuleModel userModel;
    CapitaBaseModuleModel baseModel;

    CapitaViewController(StringResource strRes, CapitaModule capitaModule,
                         EventBus eventBus,
                         AsyncRequestService requestService, RestService restService,
                         DataDirectorySetting dataDirectorySetting, UiSettings uiSettings) {
        this.strRes = strRes;
        this.capitaModule = capitaModule;
        this.eventBus = eventBus;
        this.requestService = requestService;
        this.restService = restService;
        this.dataDirectorySetting = dataDirectorySetting;
        this.uiSettings = uiSettings;
    }

    /**
     * Fires only on a real change, so old is just the negation of the new value; the early return
     * keeps repeated recomputes from firing duplicate events.
     */
    private void setDataSelected(boolean selected) {
        if (dataSelected == selected) {
            return;
        }
        dataSelected = selected;
        firePropertyChange("hasSelection", !selected, selected);
    }

    /**
     * True when either directory is selected or any server in the user model has at least one
     * database; for example, nothing selected and one server with an empty database set gives
     * false.
     */
    private boolean computeDataSelected() {
        if (sharedPathSelected || dmsPathSelected) {
            return true;
        }
        if (userModel != null) {
            for (CapitaUserServerModel serverModel : userModel.getServers()) {
                if (!serverModel.getDatabases().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateDataSelected() {
        setDataSelected(computeDataSelected());
    }

    /**
     * The models are stored before readModel replays them to listeners, and the selection is
     * recomputed last because readModel sets the flags it depends on.
     */
    void setModel(CapitaTransferModel capitaModel) {
        userModel = capitaModel.getUser();
        baseModel = capitaModel.getBase();
        setLicenced(capitaModel.isLicenced());
        readModel();
        updateDataSelected();
    }

    /**
     * A path that is null or only whitespace counts as missing, and an unselected directory is not
     * checked; each missing path adds one message, joined with the platform line separator, into a
     * single ValidationException.
     */
    private void validateSimsConfiguration() throws ValidationException {
        StringBuilder validationMsgs = new StringBuilder();

        if (sharedPathSelected && (sharedPath == null || sharedPath.trim().length() < 1)) {
            validationMsgs.append(strRes.getString("capita.validation.shared.dir.required"));
        }

        if (dmsPathSelected && (dmsPath == null || dmsPath.trim().length() < 1)) {
            if( validationMsgs.length() > 0 ) {
                validationMsgs.append(System.lineSeparator());
            }
            validationMsgs.append(strRes.getString("capita.validation.dms.dir.required"));
        }

        if( validationMsgs.length() > 0 ) {
            throw new ValidationException( strRes.getString("ui.error"), validationMsgs.toString() );
        }
    }

    /**
     * The start event fires before validation; on a ValidationException the method throws before
     * any request is queued, so saveConfigurationFinished does not run.
     */
    void saveSimsConfiguration() throws ValidationException {
        firePropertyChange("saveSimsConfiguration", false, true);
        validateSimsConfiguration();

        // The lambda's boolean result goes to saveConfigurationFinished, and any error is logged
        // and handled as a failed save; postData inside the lambda asserts a background thread.
        requestService.doRequestForObject(() -> {
            // Both directories are sent whether selected or not, and a null path becomes an empty
            // Optional.
            Map<CapitaDirectoryId, CapitaUserDirectoryModel> userSelection =
                    ImmutableMap.of(CapitaDirectoryId.SHARED, new CapitaUserDirectoryModel(sharedPathSelected, Optional.ofNullable(sharedPath)),
                                    CapitaDirectoryId.DMS, new CapitaUserDirectoryModel(dmsPathSelected, Optional.ofNullable(dmsPath)));
            return saveDirectoryConfiguration(userSelection);
        }, this::saveConfigurationFinished, error -> {
            LOGGER.error(strRes.getString("capita.save.failed"), error);
            saveConfigurationFinished(false);
        });
    }

    /**
     * On success the model is fetched again and, in the reload handler, re-read into the view; on
     * failure the error event fires instead. The closing "saveSimsConfiguration" event fires in
     * both cases.
     */
    private void saveConfigurationFinished(boolean success) {
        if (success) {
            reloadData(c -> updateConfiguration());
        } else {
            firePropertyChange("saveSimsConfigurationError", true, false);
        }
        firePropertyChange("saveSimsConfiguration", true, false);
    }

    /**
     * Replays the directory values from the reloaded models and then fires "showBackupConfig" to
     * close the backup configuration.
     */
    private void updateConfiguration() {
        readSimsDataConfiguration(); // Read the config again and update the view
        firePropertyChange("showBackupConfig", true, false);
    }

    /**
     * Drops unsaved edits by replaying the stored models' directory values, which overwrite the
     * path fields and flags.
     */
    void cancelSimsConfiguration() {
        readSimsDataConfiguration(); // Read the config again and update the view
        firePropertyChange("showBackupConfig", true, false);
    }

    private void readModel() {
        readSimsDataConfiguration();
        readServerConfiguration();
    }

    /**
     * The "reload" event comes before one "addSimsServer" event per server in the user model; with
     * no user model nothing fires.
     */
    void readServerConfiguration() {
        if (userModel != null) {
            Set<CapitaUserServerModel> servers = userModel.getServers();
            firePropertyChange("reload", false, true);
            servers.forEach(model -> firePropertyChange("addSimsServer", null, model));
        }
    }

    /**
     * Must be called on the UI thread; a successful delete posts RemoveCapitaConfigEvent on the
     * event bus, and a failure is only logged.
     */
    void removeCapitaConfiguration() {
        uiPreconditions.checkUiThread();
        requestService.doCommand(() -> restService.delete("capita"), success -> {
            if (success) {
                eventBus.post(new RemoveCapitaConfigEvent());
            } else {
                LOGGER.error(strRes.getString("capita.remove.failed"));
            }
        });
    }

    CapitaModule getCapitaModule() {
        return capitaModule;
    }

    // -------------- Save Directory configuration ---------------------------

    private boolean saveDirectoryConfiguration(Map<CapitaDirectoryId, CapitaUserDirectoryModel> userSelection) {
        // Carries over the current tool path and servers so that a directory save keeps the server
        // settings; runs inside the background request started by saveSimsConfiguration.
        CapitaUserModuleModel.Builder builder = CapitaUserModuleModel.builder();

        builder.directories(userSelection);
        if (userModel != null) {
            userModel.getToolPath().ifPresent(builder::toolPath);
            builder.servers(userModel.getServers());
        }

        return postData(builder.build());
    }

    /**
     * Servers are keyed by id, and oldModel's id is removed first (null oldModel means an
     * addition). newModel is added only when it has a server name, so an edit that clears the name
     * drops the server. Example: servers A and B, oldModel A, named newModel C gives B and C.
     * Directories and tool path are kept. postData asserts a background thread, and the result is
     * true only on HTTP 200.
     */
    boolean saveServerConfiguration(CapitaUserServerModel oldModel, CapitaUserServerModel newModel) {
        Map<UUID, CapitaUserServerModel> newServers = new HashMap<>();
        if (userModel != null) {
            newServers.putAll(userModel.getServers().stream().collect(Collectors.toMap(CapitaUserServerModel::getId, Function.identity())));
        }
        if (oldModel != null) {
            newServers.remove(oldModel.getId());
        }
        newModel.getServer().ifPresent(newServerName -> {
            newServers.put(newModel.getId(), newModel);
        });
        CapitaUserModuleModel.Builder builder = CapitaUserModuleModel.builder();
        if (userModel != null) {
            builder.directories(userModel.getDirectories());
            userModel.getToolPath().ifPresent(builder::toolPath);
        }
        builder.servers(Sets.newHashSet(newServers.values()));
        return postData(builder.build());
    }

    /**
     * Removes by set equality, unlike saveServerConfiguration's id lookup. It needs a loaded
     * userModel and a background thread, ignores postData's result and leaves userModel unchanged.
     */
    void removeServer(CapitaUserServerModel model) {
        Set<CapitaUserServerModel> newServers = new HashSet<>(userModel.getServers());
        newServers.remove(model);

        CapitaUserModuleModel.Builder builder = CapitaUserModuleModel.builder();
        builder.directories(userModel.getDirectories());
        userModel.getToolPath().ifPresent(builder::toolPath);
        builder.servers(newServers);

        postData(builder.build());
    }

    /**
     * Background-only GET, with capitaModule filling the {capitaModule} URI variable.
     */
    private CapitaTransferModel loadData() {
        LOGGER.debug("Querying capita data model");
        uiPreconditions.checkBackgroundThread();
        return restService.getForObject("capita/modules/{capitaModule}", CapitaTransferModel.class, capitaModule);
    }

    /**
     * Default handler: signals a reload, clears dataSelected silently so setModel can fire
     * "hasSelection" afresh, then applies the model.
     */
    void loadModel() {
        loadModel(m -> {
            firePropertyChange("reload", false, true);
            dataSelected = false;
            setModel(m);
        });
    }

    /**
     * UI-thread entry point; loadData runs through the request service and its result goes to
     * dataHandler, while errors are only logged.
     */
    public void loadModel(Consumer<CapitaTransferModel> dataHandler) {
        uiPreconditions.checkUiThread();
        requestService.doRequestForObject(this::loadData, dataHandler,
                err -> LOGGER.error(strRes.getString("capita.data.retrieve.failed"), err));
    }

    /**
     * Unlike loadModel, stores the new models itself before calling successHandler, so the handler
     * reads the fresh models; the selection is recomputed after the handler returns.
     */
    void reloadData(Consumer<CapitaTransferModel> successHandler) {
        uiPreconditions.checkUiThread();
        requestService.doRequestForObject(this::loadData,
                data -> {
                    userModel = data.getUser();
                    baseModel = data.getBase();
                    successHandler.accept(data);
                    updateDataSelected();
                },
                err -> LOGGER.error(strRes.getString("capita.data.retrieve.failed"), err));
    }

    /**
     * Background-only; a client-error HttpClientErrorException becomes CapitaServerResponse.ERROR,
     * while other exceptions propagate to the caller.
     */
    CapitaServerResponse testServerConnection(CapitaVerifyServerModel testModel) {
        LOGGER.debug("Testing server connection");
        uiPreconditions.checkBackgroundThread();
        try {
            return restService.postForObject("capita/server/test", testModel, CapitaServerResponse.class);
        } catch (HttpClientErrorException e) {
            LOGGER.error(strRes.getString("capita.data.retrieve.failed"), e);
            return CapitaServerResponse.ERROR;
        }

    }

    /**
     * Success means exactly HTTP 200; any other status, or any exception, is logged and gives
     * false.
     */
    private boolean postData(CapitaUserModuleModel model) {
        LOGGER.debug("Saving capitaModule data");
        uiPreconditions.checkBackgroundThread();
        try {
            ResponseEntity<Map> response = restService.postForEntity("capita/modules/{capitaModule}", model, Map.class, capitaModule);
            return response.getStatusCode() == HttpStatus.OK;
        } catch (Exception e) {
            LOGGER.error(strRes.getString("capita.save.failed"), e);
            return false;
        }
    }

    // --- JavaBeans support

    void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Lets the setters below update a field silently when fireChange is false.
     */
    private void fireChange(boolean fireChange, String propertyName, Object oldValue, Object newValue) {
        if (fireChange) {
            firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * With a null old value PropertyChangeSupport does not suppress the event, so "hasLicence"
     * fires even when the flag is unchanged.
     */
    void setLicenced(boolean licenced) {
        firePropertyChange("hasLicence", null, licenced);
    }

    /* =========================================// Child Controllers // ========================================= */

    DatabaseSelectionController createDatabaseSelectionController() {

        // Child controllers share this controller and its request service.
        return new DatabaseSelectionController(requestService, this);
    }

    ServerConfigController createServerConfigController() {
        return new ServerConfigController(strRes, requestService, this, dataDirectorySetting, uiSettings);
    }

    // ----------- SIMS Specific Methods -----------------------------------------------------------

    void readSimsDataConfiguration() {
        // Base directories are applied first and user directories second, so a user path overrides
        // the base path for the same id; user values are skipped when the user model has no
        // directories.
        if (baseModel != null) {
            addBaseModelValues();
        }

        if (userModel != null && !userModel.getDirectories().isEmpty()) {
            addUserModelValues();
        }
    }

    /**
     * Each base entry sets its path and fires an event; any directory id other than SHARED or DMS
     * throws IllegalArgumentException.
     */
    private void addBaseModelValues() {
        Map<CapitaDirectoryId, CapitaBaseDirectoryModel> simsBaseDirectories = baseModel.getDirectories();

        for (Map.Entry<CapitaDirectoryId, CapitaBaseDirectoryModel> entry : simsBaseDirectories.entrySet()) {
            switch (entry.getKey()) {
                case SHARED:
                    setSimsSharedPath(entry.getValue().getPath(), true);
                    break;
                case DMS:
                    setDmsPath(entry.getValue().getPath(), true);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown directoryId " + entry.getKey());
            }
        }
    }

    /**
     * First publishes the ids of the selected entries, then applies each entry's flag and path.
     * Example: SHARED selected and DMS not gives categories [SHARED], sharedPathSelected true and
     * dmsPathSelected false.
     */
    private void addUserModelValues() {
        Map<CapitaDirectoryId, CapitaUserDirectoryModel> dirs = userModel.getDirectories();
        List<CapitaDirectoryId> backupDirs = new ArrayList<>();

        for (Map.Entry<CapitaDirectoryId, CapitaUserDirectoryModel> entry : dirs.entrySet()) {
            if (entry.getValue().isSelected()) {
                backupDirs.add(entry.getKey());
            }
        }

        setBackedUpCategories(backupDirs);

        Map<CapitaDirectoryId, CapitaUserDirectoryModel> simsUserDirectories = userModel.getDirectories();
        for (Map.Entry<CapitaDirectoryId, CapitaUserDirectoryModel> entry : simsUserDirectories.entrySet()) {
            setUserDefinedPath(entry);
        }
    }

    /**
     * Unknown directory ids throw, matching addBaseModelValues.
     */
    private void setUserDefinedPath(Map.Entry<CapitaDirectoryId, CapitaUserDirectoryModel> entry) {
        Optional<String> path = entry.getValue().getPath();
        boolean selected = entry.getValue().isSelected();
        switch (entry.getKey()) {
            case SHARED:
                updateSharedPath(path, selected);
                break;
            case DMS:
                updateDmsPath(path, selected);
                break;
            default:
                throw new IllegalArgumentException("Unknown CapitaDirectoryId " + entry.getKey());
        }
    }

    /**
     * The flag is always set, but the path only when present, so an empty Optional keeps the path
     * taken from the base model.
     */
    private void updateDmsPath(Optional<String> path, boolean selected) {
        setDmsPathSelected(selected, true);
        path.ifPresent(pathDir -> {
            setDmsPath(pathDir, true);
        });
    }

    private void updateSharedPath(Optional<String> path, boolean selected) {
        setSharedPathSelected(selected, true);
        path.ifPresent(pathDir -> {
            setSimsSharedPath(pathDir, true);
        });
    }

    /**
     * PropertyChangeSupport fires nothing when the old and new lists are equal and non-null, so
     * re-reading an unchanged selection does not notify listeners.
     */
    private void setBackedUpCategories(List<CapitaDirectoryId> backedUpCategories) {
        List<CapitaDirectoryId> old = this.backedUpCategories;
        this.backedUpCategories = backedUpCategories;
        firePropertyChange("simsBackupCategories", old, backedUpCategories);
    }

    void setSimsSharedPath(String simsSharedPath, boolean fireChange) {
        String old = sharedPath;
        sharedPath = simsSharedPath;
        fireChange(fireChange, "simsSharedPath", old, simsSharedPath);
    }

    void setDmsPath(String dmsPath, boolean fireChange) {
        String old = this.dmsPath;
        this.dmsPath = dmsPath;
        fireChange(fireChange, "simsDmsPath", old, dmsPath);
    }

    /**
     * The Boolean parameter is unboxed into a boolean field, so passing null throws
     * NullPointerException.
     */
    void setSharedPathSelected(Boolean sharedPathSelected, boolean fireChange) {
        Boolean old = this.sharedPathSelected;
        this.sharedPathSelected = sharedPathSelected;
        fireChange(fireChange, "simsSharedPathSelected", old, sharedPathSelected);
    }

    void setDmsPathSelected(Boolean dmsPathSelected, boolean fireChange) {
        boolean old = this.dmsPathSelected;
        this.dmsPathSelected = dmsPathSelected;
        fireChange(fireChange, "simsDmsPathSelected", old, dmsPathSelected);
    }

    /**
     * Only notifies listeners; no stored state changes here.
     */
    void discardChanges() {
        firePropertyChange("discard", false, true);
    }

    /**
     * Any failure is logged and gives an empty set, so callers cannot tell a failed request from a
     * server with no databases; unlike the other REST calls, no thread is asserted here.
     */
    Set<CapitaBaseDatabaseModel> loadDatabases(CapitaVerifyServerModel serverModel) {
        try {
            CapitaBaseDatabaseModel[] capitaBaseDatabaseModels = restService.postForObject("capita/server/databases", serverModel, CapitaBaseDatabaseModel[].class);
            return ImmutableSet.copyOf(capitaBaseDatabaseModels);
        } catch (Exception e) {
            LOGGER.error(strRes.getString("capita.data.retrieve.failed"), e);
            return Collections.emptySet();
        }
    }
}
