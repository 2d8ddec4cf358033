/*
 * Holds the server name and database choices for one user server configuration and publishes them
 * to listeners as property-change events. Setting a model clears the server name, asks the view
 * controller for the server's databases, merges in the databases already saved on the model and
 * publishes the combined list. The panel writes check-box changes back through setDbSelection,
 * which changes the same list objects, so save later reads the user's choices straight from that
 * list. Saving runs through the async request service and, on success, reloads data and hides the
 * view.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.SqlDatabaseStatus;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;
import com.jalvelio.ui.AsyncRequestService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatabaseSelectionController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSelectionController.class);
    /**
     * Event names sent to listeners: the server name as a String and the database list as a List
     * of DatabaseSelectionModel.
     */
    static final String PROPERTY_SERVER_NAME = "serverName";
    static final String PROPERTY_SERVER_DATABASES = "serverDatabases";

    private final AsyncRequestService requestService;
    private final CapitaViewController viewController;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Null until setModel is called; save and cancel-free paths such as save dereference it, so
     * setModel must come first.
     */
    private CapitaUserServerModel model;
    private String serverName;
    /**
     * Starts empty so setDbSelection and save work on an empty list before any model has been set.
     */
    private List<DatabaseSelectionModel> databases = Collections.emptyList();

    DatabaseSelectionController(AsyncRequestService requestService, CapitaViewController viewController) {
        this.requestService = requestService;
        this.viewController = viewController;
    }

    public CapitaUserServerModel getModel() {
        return model;
    }

    public void setModel(CapitaUserServerModel model) {
        this.model = model;

        updateFieldsFromModel();
    }

    /**
     * The name is reset first so a model without a server leaves it null rather than keeping the
     * previous server's name, and it must be set before loadServerDatabases because that method
     * sends it as the server to query.
     */
    private void updateFieldsFromModel() {
        resetFields();
        if (model != null) {
            model.getServer().ifPresent(this::setServerName);
            List<DatabaseSelectionModel> allDatabases = new ArrayList<>();
            // Server databases must be loaded before user databases, because saved databases are
            // matched against this list by id; in the other order every saved database would be
            // added as a separate offline entry.
            loadServerDatabases(allDatabases);
            loadUserDatabases(allDatabases);
            setDatabases(allDatabases);
        }
    }

    private void loadUserDatabases(List<DatabaseSelectionModel> allDatabases) {
        Set<CapitaUserDatabaseModel> userDatabases = model.getDatabases();
        userDatabases.forEach(userDb -> setUserDatabasesSelected(allDatabases, userDb));
    }

    /**
     * Example: if the server returned ids A and B and the user saved B and C, B is marked selected
     * and C is appended as selected and offline, giving three rows.
     */
    private void setUserDatabasesSelected(List<DatabaseSelectionModel> allDatabases, CapitaUserDatabaseModel userDb) {
        Optional<DatabaseSelectionModel> selectedDatabase = allDatabases.stream()
                .filter(database -> Objects.equals(database.getId(), userDb.getId()))
                .findAny();
        if (!selectedDatabase.isPresent()) {
            // userDatabase might be offline!
            allDatabases.add(new DatabaseSelectionModel(userDb.getId(), userDb.getName(), true, true));
        } else {
            selectedDatabase.get().setSelected(true);
        }
    }

    /**
     * Builds the verification request from the current server name, module and model id, copying
     * encrypted and plain credentials when each is present; without a model a random id is used
     * instead.
     */
    private void loadServerDatabases(List<DatabaseSelectionModel> databaseList) {
        CapitaVerifyServerModel.Builder builder = CapitaVerifyServerModel.builder().server(serverName);
        builder.module(viewController.getCapitaModule());

        if (model == null) {
           builder.id(UUID.randomUUID());
        } else {
           builder.id(model.getId());
            AuthenticationModel authenticationModel = model.getAuthenticationModel();
            if (authenticationModel != null) {
                authenticationModel
                    .getCredentialsEncrypted()
                    .ifPresent(builder::credentialsEncrypted);
                authenticationModel
                    .getCredentials()
                    .ifPresent(builder::credentials);
            }
        }
        CapitaVerifyServerModel serverModel = builder.build();
        Set<CapitaBaseDatabaseModel> databases = viewController.loadDatabases(serverModel);
        // Each returned database passes through addDatabase, which drops system databases and sets
        // the offline flag.
        databases.forEach(database -> addDatabase(databaseList, database));
    }

    /**
     * Example: "msdb" is skipped; "Sales" with no status, or with status OFFLINE, is added as
     * unselected and offline; "master" is not in the system list, so it is kept and the panel
     * shows it separately.
     */
    private void addDatabase(List<DatabaseSelectionModel> databaseList, CapitaBaseDatabaseModel databaseModel) {
        String name = databaseModel.getName();
        if (!isSystemDatabase(name)) {
            DatabaseSelectionModel model = new DatabaseSelectionModel(databaseModel.getId(), name, false, false);
            Optional<SqlDatabaseStatus> status = databaseModel.getStatus();
            if (!status.isPresent() || status.get() == SqlDatabaseStatus.OFFLINE) {
                model.setOffline(true);
            }
            databaseList.add(model);
        }
    }

    /**
     * Names are compared case-insensitively, so "TempDB" or "MSDB" are filtered as well.
     */
    private boolean isSystemDatabase(String name) {
        return name.equalsIgnoreCase("model") || name.equalsIgnoreCase("msdb") || name.equalsIgnoreCase("tempdb")
            || name.equalsIgnoreCase("resource") || name.equalsIgnoreCase("distribution")
            || name.equalsIgnoreCase("reportserver") || name.equalsIgnoreCase("reportservertempdb");
    }

    private void resetFields() {
        setServerName(null);
    }

    private void setServerName(String serverName) {
        String old = this.serverName;
        this.serverName = serverName;
        // PropertyChangeSupport sends nothing when the old and new values are equal, so resetting
        // null to null or setting the same name again produces no event.
        fireChange(PROPERTY_SERVER_NAME, old, serverName);
    }

    private void setDatabases(List<DatabaseSelectionModel> databases) {
        this.databases = databases;
        // A null old value makes the event fire on every call, even when the same list instance is
        // published again.
        fireChange(PROPERTY_SERVER_DATABASES, null, databases);
    }

    /**
     * A null id is ignored, which covers the panel's master check box when no master database was
     * loaded; otherwise the id is expected to be in the current list and only its first match is
     * changed.
     */
    void setDbSelection(UUID databaseId, boolean selected) {
        if (databaseId != null) {
            List<DatabaseSelectionModel> collect = databases.stream().filter(database -> Objects.equals(database.getId(), databaseId)).collect(
                Collectors.toList());
            DatabaseSelectionModel selectedModel = collect.get(0);
            selectedModel.setSelected(selected);
        }
    }

    /**
     * Only rows still flagged selected become user databases; the new model copies the id, plain
     * credentials and dump path from the current model and takes the current server name.
     */
    public void save(JComponent view) {
        Set<CapitaUserDatabaseModel> selectedDatabases = databases.stream()
            .filter(DatabaseSelectionModel::isSelected)
            .map(database -> new CapitaUserDatabaseModel(database.getId(), database.getDatabaseName()))
            .collect(Collectors.toSet());

        CapitaUserServerModel.Builder builder = CapitaUserServerModel.builder();
        builder.id(model.getId());
        model.getAuthenticationModel().getCredentials().ifPresent(builder::credentials);
        model.getDumpPath().ifPresent(builder::dumpPath);

        builder.server(serverName).databases(selectedDatabases);
        CapitaUserServerModel newModel = builder.build();
        // The save runs as an async request; its boolean result goes to saveServerFinished, and a
        // thrown error is logged and treated as a failed save.
        requestService.doRequestForObject(
            () -> viewController.saveServerConfiguration(model, newModel),
            s -> saveServerFinished(view, s),
            t -> {
                LOGGER.error("Could not save server configuration", t);
                saveServerFinished(view, false);
            }
        );
    }

    /**
     * Only a successful save acts: the server configuration is re-read and the view hidden from
     * the callback given to reloadData, while a failed save leaves the view open.
     */
    private void saveServerFinished(JComponent view, boolean success) {
        if (success) {
            viewController.reloadData(c -> {
                viewController.readServerConfiguration();
                viewController.firePropertyChange("hideView", null, view);
            });
        }
    }

    /**
     * Cancel hides the view and clears the server name; the database list stays until the next
     * setModel replaces it.
     */
    public void cancel(JComponent view) {
        viewController.firePropertyChange("hideView", null, view);
        resetFields();
    }

    void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    private void fireChange(String propertyName, Object oldValue, Object newValue) {
        firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * The panel uses the module to decide whether the master row is shown and recommended.
     */
    CapitaModule getModule() {
        return viewController.getCapitaModule();
    }
}
