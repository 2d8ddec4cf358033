/*
 * Shared controller for the files tree table. It turns UI actions on computers, networks, nodes
 * and items into files service calls, and updates the tree entries once those calls finish.
 * Mutating actions go through doCommand, which ignores read-only containers, sets the busy flag,
 * runs the service call through AsyncRequestService, and runs the UI update only on success.
 * Loading also goes through the request service and repeats level by level: after a batch loads,
 * the non-link child nodes of expanded entries are loaded next. Visitors choose the code path for
 * each entry kind, and init must supply the container before commands or loads run.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.tt.TreeTableUiLoadState;
import com.jalvelio.ui.tt.TreeTableUiTreeEntry;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

abstract class FilesUiBaseController extends FilesUiBaseTableController<FilesUiView> implements FilesUiController {

    private final FilesUiBaseService service;
    private final AsyncRequestService asyncRequestService;
    private final TelemetryOperations telemetry;
    /**
     * Set by init and null before it; isReadOnly and load read it directly, without the
     * getContainer check.
     */
    private FilesUiContainer container;

    FilesUiBaseController(FilesUiBaseService service, AsyncRequestService asyncRequestService, TelemetryOperations telemetry) {
        super(service, asyncRequestService, telemetry);
        this.service = service;
        this.asyncRequestService = asyncRequestService;
        this.telemetry = telemetry;
    }

    @Override
    public void init(FilesUiContainer container) {
        this.container = container;
    }

    boolean isInitialised() {
        return null != container;
    }

    protected FilesUiContainer getContainer() {
        Preconditions.checkState(isInitialised(), "not initialised");
        return container;
    }

    protected boolean isReadOnly() {
        return container.isReadOnly();
    }

    /**
     * Subclasses show or hide a busy state; doCommand, onSuccess and load call it with true and
     * then false.
     */
    protected abstract void setBusy(boolean busy);

    /**
     * Decides whether the child nodes of a freshly loaded entry are loaded in turn.
     */
    protected abstract boolean isEntryExpanded(FilesUiTreeEntry entry);

    /**
     * In a read-only container the command is dropped: no service call, no callback and no change
     * to the busy state.
     */
    protected void doCommand(Runnable command, Runnable successCallback) {
        if (isReadOnly()) {
            return;
        }

        setBusy(true);
        // The Boolean that the request service passes to the callback decides whether
        // successCallback runs.
        asyncRequestService.doCommand(command, onSuccess(successCallback));
    }

    /**
     * Busy is cleared on both outcomes, after the success callback, so UI updates happen while the
     * busy state is still shown.
     */
    protected Consumer<Boolean> onSuccess(Runnable successCallback) {
        return success -> {
            if (success) {
                successCallback.run();
            }
            setBusy(false);
        };
    }

    @Override
    public void refresh(final FilesUiTreeEntry entry) {
        if (!isRefreshSupported()) {
            return;
        }

        // The selection model is reloaded first. On success the entry's own children are reloaded
        // through the matching one-element load. resetState runs after load has already marked the
        // entry as loading.
        doCommand(service::loadSelectionModel, () -> {
            entry.accept(new FilesUiTreeEntryVisitor() {
                @Override
                public void visit(FilesUiComputer computer) {
                    load(Collections.singletonList(computer));
                }

                @Override
                public void visit(FilesUiNetwork network) {
                    load(Collections.singletonList(network));
                }

                @Override
                public void visit(FilesUiNode node) {
                    load(Collections.singletonList(node));
                }
            });
            entry.resetState();
        });
    }

    @Override
    public void include(final FilesUiComputer computer) {
        // The service change runs first; the computer's own state is updated only if it succeeded.
        // The remove and clear methods, and their network versions, follow the same pattern.
        doCommand(
                () -> {
                    service.include(computer);
                },
                computer::include);
    }

    @Override
    public void remove(FilesUiComputer computer) {
        doCommand(
                () -> {
                    service.remove(computer);
                },
                computer::remove);
    }

    @Override
    public void clear(FilesUiComputer computer) {
        doCommand(() -> service.clear(computer), computer::clear);
    }

    @Override
    public void expand(FilesUiComputer computer) {
        // Each child is cast to FilesUiNode, so a child of any other kind throws
        // ClassCastException. expand loads the children whatever their current load state.
        load(computer
                .getChildren()
                .stream()
                .map(FilesUiNode.class::cast)
                .collect(Collectors.toList()));
    }

    @Override
    public void collapse(FilesUiComputer computer) {
        // Mirrors expand: every child is unloaded, and the next expand loads them again.
        computer
                .getChildren()
                .stream()
                .map(FilesUiNode.class::cast)
                .forEach(this::unload);
    }

    @Override
    public void include(FilesUiNetwork network) {
        doCommand(
                () -> {
                    service.include(network);
                },
                network::include);
    }

    @Override
    public void remove(FilesUiNetwork network) {
        doCommand(
                () -> {
                    service.remove(network);
                },
                network::remove);
    }

    @Override
    public void clear(FilesUiNetwork network) {
        doCommand(() -> service.clear(network), network::clear);
    }

    @Override
    public void expand(FilesUiNetwork network) {
        // Network children are cast only to FilesUiTreeEntry, so they may be of any tree entry
        // kind.
        load(network
                .getChildren()
                .stream()
                .map(FilesUiTreeEntry.class::cast)
                .collect(Collectors.toList()));
    }

    @Override
    public void collapse(FilesUiNetwork network) {
        network
                .getChildren()
                .stream()
                .map(FilesUiTreeEntry.class::cast)
                .forEach(this::unload);
    }

    @Override
    public void expand(FilesUiNode node) {
        load(node.getTreeChildren());
    }

    @Override
    public void collapse(FilesUiNode node) {
        node
                .getTreeChildren()
                .forEach(this::unload);
    }

    protected void load(FilesUiNode node) {
        load(Collections.singletonList(node));
    }

    protected void load(List<? extends FilesUiTreeEntry> entries) {
        load(entries, () -> {});
    }

    /**
     * An empty list returns at once without touching the busy flag. This is also what ends the
     * level-by-level recursion below.
     */
    protected void load(List<? extends FilesUiTreeEntry> entries, Runnable loaded) {
        if (entries.isEmpty()) {
            return;
        }

        setBusy(true);
        // Entries are marked as loading before the request is sent, so the view reflects it while
        // waiting.
        entries.forEach(TreeTableUiTreeEntry::loading);

        // The entry stream is built inside the request supplier. Results pair each entry with its
        // child table entries.
        asyncRequestService.doRequestForObject(
                () -> service.load(container, entries.stream()),
                results -> {
                    List<FilesUiTreeEntry> visible = Lists.newArrayList();

                    for (Pair<FilesUiTreeEntry, List<FilesUiTableEntry>> result : results) {
                        FilesUiTreeEntry entry = result.getLeft();
                        List<FilesUiTableEntry> children = result.getRight();

                        // Every returned entry receives its children, even when collapsed; only
                        // expanded entries continue to the next level.
                        entry.loaded(children);

                        if (isEntryExpanded(entry)) {
                            for (FilesUiTableEntry child : children) {
                                child.accept(new FilesUiTableEntryVisitor() {

                                    @Override
                                    public void visit(FilesUiItem item) {
                                        // No children
                                    }

                                    @Override
                                    public void visit(FilesUiNode node) {
                                        // Link nodes are never loaded automatically.
                                        if (node.getType() == FilesUiNode.Type.LINK) {
                                            return;
                                        }
                                        visible.add(node);
                                    }
                                });
                            }
                        }
                    }

                    // Order: the loaded callback runs, busy is cleared, and then the next level
                    // loads, which sets busy again if visible is not empty. Example: an expanded
                    // folder holding node a, link b and item c queues only a, so the next call
                    // loads [a].
                    loaded.run();
                    setBusy(false);
                    load(visible);
                },
                t -> {
                    // On failure each requested entry is unloaded again, and the loaded callback
                    // is not run.
                    entries.forEach(TreeTableUiTreeEntry::unload);
                    setBusy(false);
                });
    }

    private void unload(FilesUiTreeEntry node) {
        node.unload();
    }

    @Override
    public void include(final ItemNameFilter filter, List<FilesUiNode> entries) {
        // Only entries kept by modifiableEntries are sent; if none remain, nothing runs and no
        // telemetry is recorded.
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }

        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        // apply fills succeeded inside the command, and completed reads the same list in the
        // success callback.
        MultiSelectCommand command = new MultiSelectCommand(include(filter), new IncludeFilterTableEntryVisitor(filter));
        doCommand(
                () -> {
                    command.apply(list, succeeded);
                },
                () -> command.completed(succeeded));
        // Tracked once the command has been handed to doCommand, whether it later succeeds or not,
        // and also when doCommand dropped it for read-only.
        telemetry.trackEvent("filter include");
    }

    private MultiAction include(final ItemNameFilter filter) {
        // Adapts the service's four-argument batch filter call to the MultiAction shape used by
        // MultiSelectCommand.
        return (entries, succeeded, failed) -> service.include(filter, entries, succeeded, failed);
    }

    @Override
    public void exclude(final ItemNameFilter filter, List<FilesUiNode> entries) {
        List<FilesUiTableEntry> list = modifiableEntries(entries);
        if (list.isEmpty()) {
            return;
        }

        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(exclude(filter), new ExcludeFilterTableEntryVisitor(filter));
        doCommand(
                () -> {
                    command.apply(list, succeeded);
                },
                () -> command.completed(succeeded));
        telemetry.trackEvent("filter exclude");
    }

    private MultiAction exclude(final ItemNameFilter filter) {
        return (entries, succeeded, failed) -> service.exclude(filter, entries, succeeded, failed);
    }

    @Override
    public void remove(final ItemNameFilter filter, List<FilesUiNode> entries) {
        // Unlike include and exclude, this skips modifiableEntries and passes every given entry to
        // the command.
        if (entries.isEmpty()) {
            return;
        }

        List<FilesUiTableEntry> succeeded = Lists.newArrayList();
        MultiSelectCommand command = new MultiSelectCommand(remove(filter), new RemoveFilterTableEntryVisitor(filter));
        doCommand(
                () -> {
                    command.apply(entries, succeeded);
                },
                () -> command.completed(succeeded));
        telemetry.trackEvent("filter remove");
    }

    private MultiAction remove(final ItemNameFilter filter) {
        return (entries, succeeded, failed) -> service.remove(filter, entries, succeeded, failed);
    }

    @Override
    public void navigateTo(FilesUiTreeEntry entry) {
        // The visitor picks the navigateTo overload for the concrete entry kind.
        entry.accept(new FilesUiTreeEntryVisitor() {
            @Override
            public void visit(FilesUiComputer computer) {
                navigateTo(computer);
            }

            @Override
            public void visit(FilesUiNetwork network) {
                navigateTo(network);
            }

            @Override
            public void visit(FilesUiNode node) {
                navigateTo(node);
            }
        });
    }

    @Override
    public void navigateTo(FilesUiTableEntry entry) {
        // Items are ignored and link nodes are not followed; other nodes navigate like tree
        // entries.
        entry.accept(new FilesUiTableEntryVisitor() {

            @Override
            public void visit(FilesUiItem item) {
                // Not navigable
            }

            @Override
            public void visit(FilesUiNode node) {
                if (node.getType() != FilesUiNode.Type.LINK) {
                    navigateTo(node);
                }
            }
        });
    }

    @Override
    public boolean canExpand(FilesUiTreeEntry entry) {
        // A mutable holder the anonymous visitor can write, starting false. Computers and networks
        // are always expandable, but nodes only once loaded.
        AtomicBoolean expandOut = new AtomicBoolean();
        entry.accept(new FilesUiTreeEntryVisitor() {
            @Override
            public void visit(FilesUiComputer computer) {
                expandOut.set(true);
            }

            @Override
            public void visit(FilesUiNetwork network) {
                expandOut.set(true);
            }

            @Override
            public void visit(FilesUiNode node) {
                expandOut.set(node.getLoadState() == TreeTableUiLoadState.LOADED);
            }
        });
        return expandOut.get();
    }

    @Override
    public void expand(FilesUiTreeEntry entry) {
        entry.accept(new FilesUiTreeEntryVisitor() {

            @Override
            public void visit(FilesUiComputer computer) {
                expand(computer);
            }

            @Override
            public void visit(FilesUiNetwork network) {
                expand(network);
            }

            @Override
            public void visit(FilesUiNode node) {
                expand(node);
            }

        });
    }
    @Override
    public void collapse(FilesUiTreeEntry entry) {
        entry.accept(new FilesUiTreeEntryVisitor() {

            @Override
            public void visit(FilesUiComputer computer) {
                collapse(computer);
            }

            @Override
            public void visit(FilesUiNetwork network) {
                collapse(network);
            }

            @Override
            public void visit(FilesUiNode node) {
                collapse(node);
            }
        });
    }

    @Override
    public void select(FilesUiTreeEntry entry) {
        entry.accept(new FilesUiTreeEntryVisitor() {

            @Override
            public void visit(FilesUiComputer computer) {
            }

            @Override
            public void visit(FilesUiNetwork network) {
            }

            @Override
            public void visit(FilesUiNode node) {
                // Only an unloaded node is loaded, so selecting a node that is loading or loaded
                // sends no second request.
                if (node.getLoadState() == TreeTableUiLoadState.UNLOADED) {
                    load(node);
                }
            }
        });
    }

    @Override
    public UiImage getTabIcon(FilesUiContainer source) {
        // Same holder pattern; the result stays null if no visit method is called.
        AtomicReference<UiImage> iconOut = new AtomicReference<>();
        source.accept(new FilesUiContainerVisitor() {

            @Override
            public void visit(FilesUiComputer computer) {
                iconOut.set(computer.getTabIcon());
            }

            @Override
            public void visit(FilesUiNetwork network) {
                iconOut.set(network.getTabIcon());
            }
        });

        return iconOut.get();
    }

    @Override
    public UiText getToolTipText(FilesUiTableEntry entry) {
        return entry.getToolTipText();
    }

}
