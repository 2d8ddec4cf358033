/*
 * Drives the backup files tree-table: it loads the container's entries through the base
 * controller, keeps a master-detail view in step, and decides which add, edit, remove and forget
 * actions each entry allows. setView must be called before init, because init and most handlers
 * dereference the view. The controller subscribes to the event bus on construction. Option,
 * selection, initialisation and settings events reload a service model, then reset the container
 * state and reload the view. Network-volume events insert a node or move navigation. Forgetting,
 * context menus and filter editing do nothing while isReadOnly holds.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.backup.BackupModeInitialisationSucceededEvent;
import com.jalvelio.ui.filters.EditFiltersRequestEvent;
import com.jalvelio.ui.networks.AddNetworkVolumeEvent;
import com.jalvelio.ui.networks.NetworkVolumeNavigateToSourceEvent;
import com.jalvelio.ui.options.events.SettingsRetrievedEvent;
import com.jalvelio.ui.tt.TreeTableUiConfirmation;
import com.jalvelio.ui.tt.TreeTableUiMasterDetailView;
import com.jalvelio.ui.tt.UiShowMode;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class FilesUiBackupController extends FilesUiBaseController {

    private final FilesUiBackupService service;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private final UiPreconditions uiPreconditions;
    /**
     * Gates isEditEntrySupported, canAdd and canEdit; when false those controls are hidden.
     */
    private final boolean editSupported;

    /**
     * Kept with its master-detail type so navigation, confirmation and panel calls reach it; null
     * until setView runs.
     */
    private TreeTableUiMasterDetailView<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> view;

    FilesUiBackupController(
        FilesUiBackupService service, AsyncRequestService asyncRequestService, EventBus eventBus, UiPreconditions uiPreconditions,
        TelemetryOperations telemetry, boolean editSupported
    ) {
        super(service, asyncRequestService, telemetry);
        this.service = service;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.uiPreconditions = uiPreconditions;
        this.editSupported = editSupported;
        // Registration happens as soon as the object exists, so events can arrive before init;
        // handlers that use the container check isInitialised first.
        eventBus.register(this);
    }

    @Override
    public boolean isStateColumnSupported() {
        return false;
    }

    @Override
    public boolean isLastAccessTimeSupported() {
        return true;
    }

    @Override
    public void setView(FilesUiView view) {
        super.setView(view);
        this.view = view;
    }

    @Override
    public void init(FilesUiContainer container) {
        super.init(container);
        // Navigates at once so the container shows while loading, then again once the load
        // finishes: to the first child, or back to the container if it has none.
        view.navigateTo(container);
        load(Collections.singletonList(container), () -> {
            List<? extends FilesUiNode> children = container.getChildren();
            view.navigateTo(children.isEmpty() ? container : children.get(0));
        });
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
    public boolean isFilterManagementSupported() {
        return true;
    }

    @Override
    public boolean isForgetSupported() {
        return true;
    }

    @Override
    public boolean isEditSupported() {
        return true;
    }

    @Override
    public boolean mayForget(List<? extends FilesUiTableEntry> entries) {
        // A mutable holder is needed because the anonymous visitor can only capture effectively
        // final variables. Each visit overwrites it and the loop stops at the first false. The
        // result is therefore true only if every entry may be forgotten, and true for an empty
        // list.
        AtomicBoolean supported = new AtomicBoolean(true);
        for (FilesUiTableEntry entry: entries) {
            entry.accept(new FilesUiTableEntryVisitor() {
                @Override
                public void visit(FilesUiItem item) {
                    supported.set(mayForget(item));
                }
                @Override
                public void visit(FilesUiNode node) {
                    supported.set(mayForget(node));
                }
            });
            if (!supported.get()) {
                break;
            }
        }
        return supported.get();
    }

    private boolean mayForget(FilesUiNode node) {
        // Network-volume nodes are always forgettable when volume management is supported,
        // whatever their error state.
        if (isNetworkVolumeManagementSupported() && node.getType() == FilesUiNode.Type.NETWORK) {
            return true;
        }
        Optional<FilesUiNode.Error> error = node.getError();
        // Otherwise only an offline entry not included by the profile qualifies; e.g. an offline
        // node included by the profile returns false.
        return error.isPresent() &&
            error.get() == FilesUiNode.Error.OFFLINE &&
            !node.getRule().isIncludedByProfile();
    }

    private boolean mayForget(FilesUiItem item) {
        Optional<FilesUiItem.Error> error = item.getError();
        return error.isPresent() &&
            error.get() == FilesUiItem.Error.OFFLINE &&
            !item.getRule().isIncludedByProfile();
    }

    @Override
    public boolean isShowSupported(FilesUiTableEntry entry) {
        return service.isShowSupported(entry);
    }

    @Override
    public void show(FilesUiTableEntry entry) {
        // Unsupported entries are ignored silently; supported ones are shown through an async
        // command whose result is discarded.
        if (!isShowSupported(entry)) {
            return;
        }
        asyncRequestService.doCommand(() -> service.show(entry), success -> {});
    }

    @Override
    public boolean isRefreshSupported() {
        return true;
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
        return service.isNetworkVolumeManagementSupported();
    }

    @Override
    public void add(FilesUiNetwork network) {
        // Switching the detail key makes the view show the add-volume panel for this network when
        // it navigates there.
        network.setDetail(FilesUiNetwork.ADD_NETWORK_VOLUME_DETAIL_KEY);
        view.navigateTo(network);
    }

    @Override
    public void edit(FilesUiNode node) {
        // Uses the network edit detail key on the node itself, so the edit panel binds to that
        // volume node.
        node.setDetail(FilesUiNetwork.EDIT_NETWORK_VOLUME_DETAIL_KEY);
        view.navigateTo(node);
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
    public void forget(List<? extends FilesUiTableEntry> entries) {
        if (isReadOnly()) {
            return;
        }

        // An empty list returns before any confirmation dialog is shown.
        if (entries.isEmpty()) {
            return;
        }

        if (entries.size() == 1) {
            if (!view.confirmAction(getRemoveConfirmation(entries))) {
                return;
            }
        } else {
            if (!view.confirmAction(getRemoveConfirmation(entries))) {
                return;
            }
        }

        // Entries the service forgot are collected here during the command; the completion step
        // receives that list and the visitor updates the view for those entries.
        List<FilesUiTableEntry> succeeded = Lists.newArrayList();

        MultiSelectCommand command = new MultiSelectCommand(service::forget, new ForgetTableEntryVisitor(view));
        doCommand(() -> command.apply(entries, succeeded), () -> command.completed(succeeded));
    }

    private TreeTableUiConfirmation getRemoveConfirmation(List<? extends FilesUiTableEntry> entries) {
        // Counts the network entries in the selection so the dialog text can match what is being
        // removed.
        NetworkCountFilesUiTableEntryVisitor visitor = new NetworkCountFilesUiTableEntryVisitor();
        for (FilesUiTableEntry entry: entries) {
            entry.accept(visitor);
        }

        UiText titleText;
        UiText confirmationText;

        // One network entry gets a network-specific title and names its path, joined with "/". A
        // selection made up only of networks gets the plural volumes text. Any other mix gets the
        // generic items text; e.g. two networks and one item give the items wording.
        if (entries.size() == 1) {
            if (visitor.getNetworkCount() == 1) {
                titleText = UiText.resource("ui.add.network.volume.remove.confirmation");
                confirmationText = UiText.resource("ui.confirmation.remove.network.volume", entries.get(0).getPath().getFullPath("/"));
            } else {
                titleText = UiText.resource("ui.confirmation.required");
                confirmationText = UiText.resource("ui.confirmation.remove.item");
            }
        } else {
            if (visitor.getNetworkCount() == entries.size()) {
                titleText = UiText.resource("ui.confirmation.required");
                confirmationText = UiText.resource("ui.confirmation.remove.network.volumes");
            } else {
                titleText = UiText.resource("ui.confirmation.required");
                confirmationText = UiText.resource("ui.confirmation.remove.items");
            }
        }

        return new TreeTableUiConfirmation(titleText, confirmationText);
    }

    @Override
    public void showTableContextMenu(int x, int y, List<FilesUiTableEntry> list) {
        if (isReadOnly()) {
            return;
        }
        // Context menus are suppressed entirely in read-only mode, so no actions can start from
        // them.
        view.showTableContextMenu(x, y, list);
    }

    @Override
    public void showTreeContextMenu(int x, int y, FilesUiTreeEntry entry) {
        if (isReadOnly()) {
            return;
        }
        view.showTreeContextMenu(x, y, entry);
    }

    @Subscribe
    public void handleOptionsChanged(OptionsChangedEvent event) {
        uiPreconditions.checkUiThread();

        // Before init there is no container to reset, so the event is dropped. Once initialised,
        // the selection model is reloaded off the UI thread and then the tree state and view are
        // refreshed.
        if (isInitialised()) {
            doCommand(service::loadSelectionModel, () -> {
                getContainer().resetState();
                view.reload();
            });
        }
    }

    @Subscribe
    public void handleInvalidateSelectionEvent(InvalidateSelectionEvent event) {
        uiPreconditions.checkUiThread();
        resetStateModel();
    }

    /**
     * Shared by the selection, initialisation and settings events. It reloads the service's state
     * model, then resets the cached container state so the view redraws with fresh values.
     */
    private void resetStateModel() {
        if (isInitialised()) {
            doCommand(service::resetStateModel, () -> {
                getContainer().resetState();
                view.reload();
            });
        }
    }

    @Subscribe
    public void handleAddNetworkPath(AddNetworkVolumeEvent event) {
        uiPreconditions.checkUiThread();

        if (isInitialised()) {
            // Only a network container gets a new volume node; a computer container ignores the
            // event.
            getContainer().accept(new FilesUiContainerVisitor() {
                @Override
                public void visit(FilesUiComputer computer) {
                }

                @Override
                public void visit(FilesUiNetwork network) {
                    // The new node has no size or time values yet and shares the network's state
                    // and image models, so its selection state and icons come from the same place
                    // as its siblings'.
                    FilesUiNode node = new FilesUiNode(
                        OptionalInt.empty(),
                        event.getPath(),
                        OptionalLong.empty(),
                        OptionalLong.empty(),
                        network.getStateModel(),
                        network.getImageModel(),
                        FilesUiNode.Type.NETWORK, Optional.empty()
                    );

                    // The node is inserted before loading and navigation, so it exists in the tree
                    // when those run.
                    network.insert(node);

                    load(node);
                    view.navigateTo(node);
                }
            });
        }
    }

    @Subscribe
    public void handleNetworkVolumeNavigateToSourceEvent(NetworkVolumeNavigateToSourceEvent event) {
        uiPreconditions.checkUiThread();
        // Unlike the add handler this does not check isInitialised, so getContainer is called
        // whatever the state.
        getContainer().accept(new FilesUiContainerVisitor() {
            @Override
            public void visit(FilesUiComputer computer) {
            }

            @Override
            public void visit(FilesUiNetwork network) {
                FilesUiTreeEntry activeEntry = view.getActiveTreeEntry();
                // If the volume being left is the active entry, its detail is reapplied through
                // setDetail before navigation moves away.
                if (event.getSourcePath().equals(activeEntry.getPath())) {
                    view.setDetail(activeEntry);
                }

                FilesUiTreeEntry networkNode = getNetwork(network);

                // The volume's contents are refreshed only when the event asks for it.
                if (event.refresh()) {
                    refresh(networkNode);
                }

                view.navigateTo(networkNode);
            }

            private FilesUiTreeEntry getNetwork(FilesUiNetwork network) {
                // Sets the network's detail before searching, so navigating back to the network
                // shows that detail.
                view.setDetail(network);

                TreePath sourcePath = event.getSourcePath();
                // Finds the child volume whose path equals the event's source; when none matches,
                // navigation falls back to the network itself.
                Optional<? extends FilesUiNode> networkNode = network.getChildren().stream()
                    .filter((node) -> node.getPath().equals(sourcePath))
                    .findAny();

                return networkNode.<FilesUiTreeEntry>map(FilesUiTreeEntry.class::cast).orElse(network);
            }
        });
    }

    @Subscribe
    public void handleBackupModeInitialisationSucceededEvent(BackupModeInitialisationSucceededEvent event) {
        uiPreconditions.checkUiThread();
        resetStateModel();
    }

    @Subscribe
    public void handleSettingsRetrievedEvent(SettingsRetrievedEvent event) {
        uiPreconditions.checkUiThread();
        resetStateModel();
    }

    @Override
    public void editFilters() {
        if (isReadOnly()) {
            return;
        }
        // The view builds the request event, and the handling happens wherever the bus delivers
        // it.
        EditFiltersRequestEvent event = view.createEditFiltersRequestEvent();
        eventBus.post(event);
    }

    @Override
    public boolean isEditEntrySupported() {
        return editSupported;
    }

    @Override
    public void add(FilesUiTreeEntry entry) {
         // Only networks can be added to; computers and nodes are ignored.
         entry.accept(new FilesUiTreeEntryVisitor() {
             @Override
             public void visit(FilesUiComputer computer) {
             }

             @Override
             public void visit(FilesUiNetwork network) {
                 add(network);
             }

             @Override
             public void visit(FilesUiNode node) {
             }
         });
    }

    @Override
    public void edit(FilesUiTreeEntry entry) {
        // Only nodes are edited; add and edit share the detail-key plus navigate flow.
        entry.accept(new FilesUiTreeEntryVisitor() {
            @Override
            public void visit(FilesUiComputer computer) {
            }

            @Override
            public void visit(FilesUiNetwork network) {
            }

            @Override
            public void visit(FilesUiNode node) {
                edit(node);
            }
        });
    }

    @Override
    public UiShowMode canAdd(FilesUiTreeEntry entry) {
        if (!editSupported) {
            return UiShowMode.HIDDEN;
        }

        // HIDDEN is the default, so computers and nodes never show an add control.
        AtomicReference<UiShowMode> out = new AtomicReference<>(UiShowMode.HIDDEN);
        entry.accept(new FilesUiTreeEntryVisitor() {
            @Override
            public void visit(FilesUiComputer computer) {
            }

            @Override
            public void visit(FilesUiNetwork network) {
                // Enabled only while the network shows its file table; e.g. once add sets the
                // add-volume detail, the control becomes disabled until the table view returns.
                out.set(network.getDetail().getViewName().equals("file_table")
                    ? UiShowMode.ENABLED
                    : UiShowMode.DISABLED
                );
            }

            @Override
            public void visit(FilesUiNode node) {
            }
        });

        return out.get();
    }

    @Override
    public UiShowMode canEdit(FilesUiTreeEntry entry) {
        if (!editSupported) {
            return UiShowMode.HIDDEN;
        }

        AtomicReference<UiShowMode> out = new AtomicReference<>(UiShowMode.HIDDEN);
        entry.accept(new FilesUiTreeEntryVisitor() {
            @Override
            public void visit(FilesUiComputer computer) {
            }

            @Override
            public void visit(FilesUiNetwork network) {
            }

            @Override
            public void visit(FilesUiNode node) {
                // Only network-type nodes can be edited; entry and node are the same object here,
                // so its detail decides enabled or disabled.
                if (node.getType() == FilesUiNode.Type.NETWORK) {
                    out.set(entry.getDetail().getViewName().equals("file_table")
                        ? UiShowMode.ENABLED
                        : UiShowMode.DISABLED
                    );
                }
            }
        });

        return out.get();
    }

    @Override
    public UiShowMode canRemove(FilesUiTreeEntry entry) {
        // Removal follows the same rules as editing, so only network-volume nodes can show it.
        return canEdit(entry);
    }

    @Override
    public void setControls(FilesUiTreeEntry entry) {
        // A network shows its edit panel. A network-type node shows its own panel, and any other
        // node an empty one. Visiting a computer leaves the current panel unchanged.
        entry.accept(new FilesUiTreeEntryVisitor() {
            @Override
            public void visit(FilesUiComputer computer) {
            }

            @Override
            public void visit(FilesUiNetwork network) {
                view.showEditPanel(network);
            }

            @Override
            public void visit(FilesUiNode node) {
                if (node.getType() == FilesUiNode.Type.NETWORK) {
                    view.showEditPanel(node);
                } else {
                    view.showEmptyPanel();
                }
            }
        });
    }

}
