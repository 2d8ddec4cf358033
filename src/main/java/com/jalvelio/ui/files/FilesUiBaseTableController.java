/*
 * Turns include, exclude, remove, clear and toggle requests on selected table entries into
 * MultiSelectCommand runs on the async request service. The view is marked busy until the service
 * reports back. include, exclude and toggle first drop entries whose rule is overruled, while
 * remove and clear pass on every entry given. Each action pairs a service method with a matching
 * entry visitor in one command. It runs apply through the async service and runs completed with
 * the succeeded entries only when the service reports success. setView must be called before any
 * action, because every command first sets the busy flag on the view.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.tt.TreeTableUiToggleMode;
import com.jalvelio.ui.tt.TreeTableUiView;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

abstract class FilesUiBaseTableController<View extends TreeTableUiView> implements FilesUiTableController<View> {
    private final AsyncRequestService asyncRequestService;
    private final FilesUiTableService service;
    private final TelemetryOperations telemetry;
    /**
     * Set only by setView and null until then, so an action started before it throws a
     * NullPointerException in doCommand.
     */
    private View view;

    FilesUiBaseTableController(FilesUiTableService service, AsyncRequestService asyncRequestService, TelemetryOperations telemetry) {
        this.asyncRequestService = asyncRequestService;
        this.service = service;
        this.telemetry = telemetry;
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    /**
     * Keeps, in their original order, the entries whose rule is not overruled, in a new list. For
     * example, three selected entries with the middle one overruled give a two-entry list. An
     * empty result makes the callers return without starting a command.
     */
    protected <T extends FilesUiTableEntry> List<T> modifiableEntries(List<? extends T> entries) {
        return entries.stream().filter(e -> !e.getRule().isOverruled()).collect(Collectors.toList());
    }

    @Override
    public void include(List<? extends FilesUiTableEntry> originalEntries) {
        var entries = modifiableEntries(originalEntries);
        if (entries.isEmpty()) {
            return;
        }
        // The same list is passed to both apply and completed through the two lambdas, so
        // completed sees whatever apply put into it.
        var succeededEntries = Lists.<FilesUiTableEntry>newArrayList();
        var command = new MultiSelectCommand(service::include, new IncludeTableEntryVisitor());
        doCommand(() -> command.apply(entries, succeededEntries), () -> command.completed(succeededEntries));
        // Recorded whether or not the command succeeds, since nothing here waits for or checks the
        // result.
        telemetry.trackEvent("files include");
    }

    @Override
    public void exclude(List<? extends FilesUiTableEntry> originalEntries) {
        var entries = modifiableEntries(originalEntries);
        if (entries.isEmpty()) {
            return;
        }
        var succeededEntries = Lists.<FilesUiTableEntry>newArrayList();
        var command = new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor());
        doCommand(() -> command.apply(entries, succeededEntries), () -> command.completed(succeededEntries));
        telemetry.trackEvent("files exclude");
    }

    @Override
    public void remove(List<? extends FilesUiTableEntry> entries) {
        // Unlike include and exclude there is no overruled filter, so overruled entries reach the
        // service as given.
        if (entries.isEmpty()) {
            return;
        }
        var succeededEntries = Lists.<FilesUiTableEntry>newArrayList();
        var command = new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor());
        doCommand(() -> command.apply(entries, succeededEntries), () -> command.completed(succeededEntries));
        telemetry.trackEvent("files remove");
    }

    @Override
    public void clear(List<? extends FilesUiTableEntry> entries) {
        // Like remove, clear works on the full list without dropping overruled entries.
        if (entries.isEmpty()) {
            return;
        }
        var succeededEntries = Lists.<FilesUiTableEntry>newArrayList();
        var command = new MultiSelectCommand(service::clear, new ClearTableEntryVisitor());
        doCommand(() -> command.apply(entries, succeededEntries), () -> command.completed(succeededEntries));
        telemetry.trackEvent("files clear");
    }

    @Override
    public void toggle(List<FilesUiTableEntry> originalEntries, TreeTableUiToggleMode mode) {
        var entries = modifiableEntries(originalEntries);
        if (entries.isEmpty()) {
            return;
        }
        var succeededEntries = Lists.<FilesUiTableEntry>newArrayList();
        // Only the first entry's state chooses the command, and that one command is then applied
        // to every entry. For example, in INCLUDE mode with the first entry INCLUDED, all selected
        // entries get remove, even those that are NONE or EXCLUDED.
        var command = determineToggleCommand(entries.get(0), mode);
        doCommand(() -> command.apply(entries, succeededEntries), () -> command.completed(succeededEntries));
        telemetry.trackEvent("files toggle");
    }

    /**
     * Picks the command by visiting the entry, and items and nodes use the same table. INCLUDE
     * mode includes NONE or EXCLUDED and removes INCLUDED. EXCLUDE mode excludes NONE or INCLUDED
     * and removes EXCLUDED. ALL mode moves NONE to include, INCLUDED to exclude and EXCLUDED to
     * remove.
     */
    private MultiSelectCommand determineToggleCommand(FilesUiTableEntry entry, TreeTableUiToggleMode mode) {
        // AtomicReference is a mutable holder that the anonymous visitor can set, because locals
        // captured by an inner class must be effectively final.
        var command = new AtomicReference<MultiSelectCommand>();
        entry.accept(new FilesUiTableEntryVisitor() {
            @Override
            public void visit(FilesUiItem item) {
                var itemState = item.getRule().getState();
                switch (mode) {
                    case INCLUDE -> {
                        switch (itemState) {
                            case NONE, EXCLUDED ->
                                    command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                            case INCLUDED ->
                                    command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                        }
                    }
                    case EXCLUDE -> {
                        switch (itemState) {
                            case NONE, INCLUDED ->
                                    command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                            case EXCLUDED ->
                                    command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                        }
                    }
                    // In ALL mode a repeated toggle steps through the states: include first, then
                    // exclude, then remove.
                    case ALL -> {
                        switch (itemState) {
                            case NONE -> {
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                            }
                            case EXCLUDED -> {
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                            }
                            case INCLUDED -> {
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                            }
                        }
                    }
                }
            }

            @Override
            public void visit(FilesUiNode node) {
                var nodeState = node.getRule().getState();
                switch (mode) {
                    case INCLUDE -> {
                        switch (nodeState) {
                            case NONE, EXCLUDED ->
                                    command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                            case INCLUDED ->
                                    command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                        }
                    }
                    case EXCLUDE -> {
                        switch (nodeState) {
                            case NONE, INCLUDED ->
                                    command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                            case EXCLUDED ->
                                    command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                        }
                    }
                    case ALL -> {
                        switch (nodeState) {
                            case NONE -> {
                                command.set(new MultiSelectCommand(service::include, new IncludeTableEntryVisitor()));
                            }
                            case EXCLUDED -> {
                                command.set(new MultiSelectCommand(service::remove, new RemoveTableEntryVisitor()));
                            }
                            case INCLUDED -> {
                                command.set(new MultiSelectCommand(service::exclude, new ExcludeTableEntryVisitor()));
                            }
                        }
                    }
                }
            }
        });
        return command.get();
    }

    /**
     * Busy is set before submitting, and the callback built by onSuccess clears it for either
     * result, so a failed command does not leave the view busy once the service reports back.
     */
    private void doCommand(Runnable command, Runnable onSuccess) {
        view.setBusy(true);
        asyncRequestService.doCommand(command, onSuccess(onSuccess));
    }

    /**
     * Adapts the success step to the Boolean callback the async service takes. True runs the step
     * and then clears busy. False skips it, so completed never sees the list and the table is not
     * updated, but busy is still cleared.
     */
    private Consumer<Boolean> onSuccess(Runnable success) {
        return b -> {
            if (b) {
                success.run();
            }
            view.setBusy(false);
        };
    }

    @Override
    public boolean isShowSupported(FilesUiTableEntry entry) {
        return service.isShowSupported(entry);
    }

    @Override
    public void show(FilesUiTableEntry entry) {
        // Unlike the other actions, show leaves the busy flag alone and discards the result with
        // an empty callback.
        asyncRequestService.doCommand(() -> service.show(entry), (s) -> {
        });
        telemetry.trackEvent("files show");
    }
}
