/*
 * Mirrors one Capita SQL server as four editable strings plus the stored model, and turns them
 * back into service models on save. loadFields copies the model into the fields with events on, so
 * listeners redraw; setter calls with fireChange false store a value silently and, for the
 * password, count as typed. saveServerConfiguration runs validate, builds the server and verify
 * models from the fields, then hands test-and-save to the request service, whose answer
 * handleResponse turns into a reload or an error event. The model field changes only after an OK
 * answer, so a refused save still reverts to the last stored server on cancel.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.capita.CapitaServerResponse;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.settings.DataDirectorySetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.validation.ValidationException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one SQL server of a Capita module while it is shown or edited: name, credentials and dump
 * location. Saving tests the connection on the service first and stores the server only when the
 * test passes. Changes are reported as property events ("serverName", "dumpPath", "username",
 * "password", "isEditing", "databaseList", "testingServer" and the error events).
 */
class ServerConfigController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerConfigController.class);

    private final StringResource strRes;
    private final AsyncRequestService requestService;
    private final CapitaViewController viewController;
    private final DataDirectorySetting dataDirectorySetting;
    private final UiSettings uiSettings;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /** The stored server; null while a new server is being added. */
    private CapitaUserServerModel model;
    /**
     * Current field values; after loadFields each is a string, empty when the model has no value,
     * and validate also treats null as blank.
     */
    private String serverName;
    private String dumpPath;
    private String username;
    private String password;
    /** True once the user typed a password; until then stored encrypted credentials are kept. */
    private boolean passwordChanged;

    ServerConfigController(StringResource strRes, AsyncRequestService requestService, CapitaViewController viewController,
                           DataDirectorySetting dataDirectorySetting, UiSettings uiSettings) {
        this.strRes = strRes;
        this.requestService = requestService;
        this.viewController = viewController;
        this.dataDirectorySetting = dataDirectorySetting;
        this.uiSettings = uiSettings;
    }

    /**
     * Shows the given server (null: a new one) and runs the callback once the fields are set.
     */
    void setModel(CapitaUserServerModel model, Runnable onLoaded) {
        this.model = model;
        loadFields();
        // The callback runs synchronously after loadFields, so it sees every field already set and
        // every load event already fired.
        onLoaded.run();
    }

    private void loadFields() {
        // Cleared both before and after filling the fields, so loading a stored password through
        // setPassword never counts as a typed one.
        passwordChanged = false;
        Optional<CapitaUserServerModel> current = Optional.ofNullable(model);
        // A null model (new server) gives an empty server name here and the default dump path
        // below.
        setServerName(current.flatMap(CapitaUserServerModel::getServer).orElse(""), true);
        // orElseGet computes the default path only when the model has no dump path of its own.
        setDumpPath(current.flatMap(CapitaUserServerModel::getDumpPath).orElseGet(this::defaultDumpPath), true);

        // Only the plain credentials fill the fields; when the stored authentication has none,
        // user name and password load empty.
        Optional<CredentialsModel> credentials = current.map(CapitaUserServerModel::getAuthenticationModel)
                .flatMap(AuthenticationModel::getCredentials);
        setUsername(credentials.map(CredentialsModel::getUsername).orElse(""), true);
        setPassword(credentials.map(CredentialsModel::getPassword).orElse(""), true);
        passwordChanged = false;

        // With a null old value PropertyChangeSupport fires even when the new value matches the
        // previous load, so a panel refreshed by showCurrentValues always hears these.
        firePropertyChange("isEditing", null, model != null);
        firePropertyChange("databaseList", null, getDatabaseNames());
        // Fires only when the stored authentication reports a decryption error; the false-to-true
        // values make it fire on every such load.
        if (current.map(CapitaUserServerModel::getAuthenticationModel).map(AuthenticationModel::isDecryptionError).orElse(false)) {
            firePropertyChange("encryptionError", false, true);
        }
    }

    /**
     * A new server dumps its databases below the data directory, in a folder per module.
     */
    private String defaultDumpPath() {
        // A null or blank data directory gives an empty path, which validate rejects until the
        // user enters one; a data directory /var/data gives /var/data/capita/ followed by the
        // module's value.
        String dataDirectory = dataDirectorySetting.getValue(uiSettings);
        if (dataDirectory == null || dataDirectory.trim().isEmpty()) {
            return "";
        }
        return Paths.get(dataDirectory, "capita", viewController.getCapitaModule().value()).toString();
    }

    /** A new, mutable list each time: the listening panel sorts it in place. */
    private List<String> getDatabaseNames() {
        List<String> names = new ArrayList<>();
        // A new server has no databases yet, so the list stays empty.
        if (model != null) {
            for (CapitaUserDatabaseModel database : model.getDatabases()) {
                names.add(database.getName());
            }
        }
        return names;
    }

    /**
     * Fires the current values again, for a panel that starts listening after they were set.
     */
    void showCurrentValues() {
        // Reloading from model drops any field typed since the last load, a typed password
        // included.
        loadFields();
    }

    void showServerConfig() {
        // The controller itself is the event's new value; SimsView casts it back and builds a
        // server panel on it.
        viewController.firePropertyChange(CapitaUI.PROP_SHOW_SERVER_CONFIG, null, this);
    }

    void showServerDatabaseSelection() {
        // The new value is the stored model, null for a server not saved yet.
        viewController.firePropertyChange(CapitaUI.PROP_SHOW_DATABASE_SELECTION, null, model);
    }

    /**
     * Removes the server from the module and reloads the server list from the service.
     */
    void deleteServer() {
        // A server that was never saved has nothing to remove.
        if (model == null) {
            return;
        }
        // Copied to a local so the background command removes the server shown when delete was
        // asked, even if setModel replaces the field meanwhile.
        CapitaUserServerModel removed = model;
        requestService.doCommand(() -> viewController.removeServer(removed), success -> {
            // A failed removal is only logged; the panel gets no event and the list is not
            // reloaded.
            if (success) {
                viewController.reloadData(data -> viewController.readServerConfiguration());
            } else {
                LOGGER.error(strRes.getString("capita.save.failed"));
            }
        });
    }

    void cancelServerConfiguration(JComponent view) {
        viewController.firePropertyChange(CapitaUI.HIDE_VIEW, null, view);
        // Reloading from model after hiding drops every unsaved edit, so the next display of this
        // server shows its stored values.
        loadFields();
    }

    /**
     * Checks the fields, then tests the connection and saves in the background. The panel stays
     * busy ("testingServer") until the answer arrives; a refused test fires the matching error
     * event, a stored server closes the view.
     */
    void saveServerConfiguration(JComponent view) throws ValidationException {
        // Throws before any model is built or testingServer fires, so a validation failure leaves
        // the panel idle.
        validate();
        CapitaUserServerModel newModel = buildServerModel();
        CapitaVerifyServerModel verifyModel = buildVerifyModel(newModel);
        // Captured before the request so the save refers to the server that was being edited, null
        // for a new one.
        CapitaUserServerModel oldModel = model;

        firePropertyChange("testingServer", false, true);
        // Two steps in one background task: any non-OK test answer is returned as is and nothing
        // is saved; a save returning false is reported as ERROR.
        requestService.doRequestForObject(() -> {
            CapitaServerResponse response = viewController.testServerConnection(verifyModel);
            if (response != CapitaServerResponse.OK) {
                return response;
            }
            return viewController.saveServerConfiguration(oldModel, newModel) ? CapitaServerResponse.OK : CapitaServerResponse.ERROR;
        }, response -> {
            // Both this and the error callback clear testingServer first, so the busy state ends
            // on every outcome.
            firePropertyChange("testingServer", true, false);
            handleResponse(view, newModel, response);
        }, error -> {
            LOGGER.error(strRes.getString("capita.save.failed"), error);
            firePropertyChange("testingServer", true, false);
            // An exception in the task is shown to the user the same way as a refused connection.
            firePropertyChange("serverConnectionError", false, true);
        });
    }

    private void handleResponse(JComponent view, CapitaUserServerModel newModel, CapitaServerResponse response) {
        switch (response) {
            case OK:
                // The only place model takes the new server, so later cancels and reloads start
                // from what was saved.
                model = newModel;
                viewController.reloadData(data -> {
                    viewController.readServerConfiguration();
                    viewController.firePropertyChange(CapitaUI.HIDE_VIEW, null, view);
                });
                break;
            case INVALID_DUMP_PATH:
                firePropertyChange("serverPathSaveError", false, true);
                break;
            case DUPLICATE_SERVER:
                firePropertyChange("serverNameConflict", false, true);
                break;
            case WHITESPACE_PASSWORD:
                firePropertyChange("whitespacePasswordError", false, true);
                break;
            case CONNECTION_ERROR:
            case UNPROCESSABLE_ENTITY:
            case ERROR:
            // Any answer not listed above is shown as a connection error.
            default:
                firePropertyChange("serverConnectionError", false, true);
                break;
        }
    }

    private void validate() throws ValidationException {
        // Messages are collected so one exception lists every missing field; with both blank the
        // text is the two messages on two lines.
        StringBuilder messages = new StringBuilder();
        if (isBlank(serverName)) {
            messages.append(strRes.getString("capita.validation.server.name.required"));
        }
        if (isBlank(dumpPath)) {
            if (messages.length() > 0) {
                messages.append(System.lineSeparator());
            }
            messages.append(strRes.getString("capita.validation.dump.path.required"));
        }
        if (messages.length() > 0) {
            throw new ValidationException(strRes.getString("ui.error"), messages.toString());
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Keeps the id and databases of the edited server. Typed credentials replace the stored ones;
     * without a typed password the stored (encrypted) credentials are kept. An empty user name
     * means Windows authentication: no credentials.
     */
    private CapitaUserServerModel buildServerModel() {
        // An edit keeps the stored id and databases so it replaces the same server; a new server
        // gets a random UUID and an empty database set. Trimming is safe because validate has
        // rejected null values.
        CapitaUserServerModel.Builder builder = CapitaUserServerModel.builder()
                .id(model != null ? model.getId() : UUID.randomUUID())
                .server(serverName.trim())
                .dumpPath(dumpPath.trim())
                .databases(model != null ? model.getDatabases() : new HashSet<>());
        Optional<AuthenticationModel> stored = Optional.ofNullable(model).map(CapitaUserServerModel::getAuthenticationModel);
        // A blank user name sets no credentials at all; the encrypted branch applies only with a
        // user name, an untyped password and stored encrypted credentials, and then the user name
        // field is not used.
        if (!isBlank(username)) {
            if (passwordChanged || !stored.flatMap(AuthenticationModel::getCredentialsEncrypted).isPresent()) {
                // The user name is trimmed but the password is passed untrimmed, a null password
                // becoming an empty string.
                builder.credentials(new CredentialsModel(username.trim(), password == null ? "" : password));
            } else {
                stored.flatMap(AuthenticationModel::getCredentialsEncrypted).ifPresent(builder::credentialsEncrypted);
            }
        }
        return builder.build();
    }

    private CapitaVerifyServerModel buildVerifyModel(CapitaUserServerModel serverModel) {
        CapitaVerifyServerModel.Builder builder = CapitaVerifyServerModel.builder()
                .id(serverModel.getId())
                .module(viewController.getCapitaModule())
                .server(serverModel.getServer().orElse(""));
        serverModel.getDumpPath().ifPresent(builder::dumpPath);
        AuthenticationModel authentication = serverModel.getAuthenticationModel();
        // Both credential kinds are copied when present; buildServerModel sets at most one of
        // them.
        authentication.getCredentials().ifPresent(builder::credentials);
        authentication.getCredentialsEncrypted().ifPresent(builder::credentialsEncrypted);
        return builder.build();
    }

    void setServerName(String serverName, boolean fireChange) {
        // The old value is read before assignment so the event carries the previous value.
        String old = this.serverName;
        this.serverName = serverName;
        fireChange(fireChange, "serverName", old, serverName);
    }

    void setDumpPath(String dumpPath, boolean fireChange) {
        String old = this.dumpPath;
        this.dumpPath = dumpPath;
        fireChange(fireChange, "dumpPath", old, dumpPath);
    }

    void setUsername(String username, boolean fireChange) {
        String old = this.username;
        this.username = username;
        fireChange(fireChange, "username", old, username);
    }

    void setPassword(String password, boolean fireChange) {
        String old = this.password;
        this.password = password;
        // Only silent calls that really change the value mark the password as typed; loading
        // passes true, so it never does.
        if (!fireChange && !Objects.equals(old, password)) {
            passwordChanged = true;
        }
        fireChange(fireChange, "password", old, password);
    }

    void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    private void fireChange(boolean fireChange, String propertyName, Object oldValue, Object newValue) {
        // Callers pass false for values the listening panel already shows, so no event is sent
        // back to it.
        if (fireChange) {
            firePropertyChange(propertyName, oldValue, newValue);
        }
    }
}
