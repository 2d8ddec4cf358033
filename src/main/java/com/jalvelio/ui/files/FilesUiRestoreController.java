/*
 * Drives the files tree-table when browsing a backup for restore: it reuses
 * FilesUiBaseController's loading, keeps the state column and filters, and reports editing,
 * forgetting, refreshing, showing, filter management and including computers or networks as
 * unsupported. Navigation, busy state, expansion and context menus are forwarded to the stored
 * master-detail view, so setView must be called before init or any forwarding method. Context
 * menus and filter editing do nothing when the inherited isReadOnly() returns true. Models are
 * built by FilesUiRestoreService through createModel.
 */
package com.jalvelio.ui.files;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.filters.EditFiltersRequestEvent;
import com.jalvelio.ui.tt.TreeTableUiMasterDetailView;
import com.jalvelio.ui.tt.UiShowMode;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.Collections;
import java.util.List;

public class FilesUiRestoreController extends FilesUiBaseController {

    private final UiPreconditions uiPreconditions;
    private final EventBus eventBus;
    private final FilesUiRestoreService service;
    /**
     * Typed as the master-detail view; setView's assignment shows FilesUiView is assignable to it,
     * which gives access to navigation and busy calls.
     */
    private TreeTableUiMasterDetailView<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> view;

    FilesUiRestoreController(UiPreconditions uiPreconditions,
                             AsyncRequestService asyncRequestService,
                             EventBus eventBus,
                             FilesUiRestoreService service) {
        // The base class gets TelemetryOperations.NO_OP rather than an injected telemetry
        // dependency.
        super(service, asyncRequestService, TelemetryOperations.NO_OP);
        this.uiPreconditions = uiPreconditions;
        this.eventBus = eventBus;
        this.service = service;
    }

    @Override
    public boolean isStateColumnSupported() {
        return true;
    }

    @Override
    public boolean isLastAccessTimeSupported() {
        return false;
    }

    @Override
    public void setView(FilesUiView view) {
        // The base class and this class hold the same view; this class keeps it for the extra
        // master-detail calls it makes.
        super.setView(view);
        this.view = view;
    }

    @Override
    public void init(FilesUiContainer container) {
        // Fails unless on the UI thread, before the base class is initialised or the view is
        // touched.
        uiPreconditions.checkUiThread();
        super.init(container);
        // Navigates to the container right away and again from the completion callback given to
        // load, so the view points at the root both before and after the asynchronous load.
        view.navigateTo(container);
        load(Collections.singletonList(container), () -> view.navigateTo(container));
    }

    @Override
    protected void setBusy(boolean busy) {
        view.setBusy(busy);
    }

    @Override
    protected boolean isEntryExpanded(FilesUiTreeEntry entry) {
        return view.isEntryExpanded(entry);
    }

    @Override
    public boolean isFiltersSupported() {
        return true;
    }

    @Override
    public boolean isEditEntrySupported() {
        return false;
    }

    @Override
    public boolean isFilterManagementSupported() {
        return false;
    }

    @Override
    public boolean isForgetSupported() {
        return false;
    }

    @Override
    public void add(FilesUiTreeEntry entry) {
        // This and the other throwing methods match the flags above: isEditSupported,
        // isShowSupported and isForgetSupported return false and canAdd, canEdit and canRemove
        // return HIDDEN.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEditSupported() {
        return false;
    }

    @Override
    public UiShowMode canAdd(FilesUiTreeEntry entry) {
        return UiShowMode.HIDDEN;
    }

    @Override
    public UiShowMode canEdit(FilesUiTreeEntry entry) {
        return UiShowMode.HIDDEN;
    }

    @Override
    public void edit(FilesUiTreeEntry entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UiShowMode canRemove(FilesUiTreeEntry entry) {
        return UiShowMode.HIDDEN;
    }

    @Override
    public void setControls(FilesUiTreeEntry entry) {
    }

    @Override
    public boolean mayForget(List<? extends FilesUiTableEntry> entries) {
        return false;
    }

    @Override
    public boolean isShowSupported(FilesUiTableEntry entry) {
        return false;
    }

    @Override
    public void show(FilesUiTableEntry entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRefreshSupported() {
        return false;
    }

    @Override
    public boolean isIncludeSupported(FilesUiComputer computer) {
        return false;
    }

    @Override
    public boolean isIncludeSupported(FilesUiNetwork network) {
        return false;
    }

    @Override
    public boolean isNetworkVolumeManagementSupported() {
        return false;
    }

    @Override
    public void navigateTo(FilesUiComputer computer) {
        view.navigateTo(computer);
    }

    @Override
    public void navigateTo(FilesUiNetwork network) {
        view.navigateTo(network);
    }

    @Override
    public void navigateTo(FilesUiNode node) {
        view.navigateTo(node);
    }

    @Override
    public void add(FilesUiNetwork network) {
        // Adding a network only navigates to its first tree child; get(0) assumes the network has
        // at least one.
        view.navigateTo(network.getTreeChildren().get(0));
    }

    @Override
    public void edit(FilesUiNode node) {
    }

    @Override
    public void forget(List<? extends FilesUiTableEntry> entries) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void showTableContextMenu(int x, int y, List<FilesUiTableEntry> list) {
        // In read-only mode both context menus are suppressed, so the view is never asked to show
        // them.
        if (isReadOnly()) {
            return;
        }
        view.showTableContextMenu(x, y, list);
    }

    @Override
    public void showTreeContextMenu(int x, int y, FilesUiTreeEntry entry) {
        if (isReadOnly()) {
            return;
        }
        view.showTreeContextMenu(x, y, entry);
    }

    @Override
    public void editFilters() {
        if (isReadOnly()) {
            return;
        }
        // The view builds the request event and it is posted to the EventBus; this controller does
        // no filter editing itself.
        EditFiltersRequestEvent event = view.createEditFiltersRequestEvent();
        eventBus.post(event);
    }

    /**
     * Delegates to the restore service; FilesUiRestoreSource calls this when a backup is loaded.
     */
    public FilesUiContainer createModel(BackupInfo backupInfo,
                                        BackupInfoExtended backupInfoExtended) {
        return service.createModel(backupInfo, backupInfoExtended);
    }

}
