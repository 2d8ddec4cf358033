/*
 * Turns selection actions on the files tree into calls on the REST-backed selection and mutation
 * services for one source. Computers, networks, nodes and items are reduced to string-array paths;
 * include, exclude, remove and clear go to the selection service, while forget goes to the
 * mutation service. Batch variants send all table entries in one command, then split them into
 * succeeded and failed lists by matching returned errors to entries by type and tree path. It also
 * loads tree entries through the loader service, orders table entries, and decides whether and how
 * an entry can be opened in the platform file manager.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.model.MutationCommandResult;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.selection.SelectionCommandResult;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.rest.UiMutationService;
import com.jalvelio.ui.rest.UiSelectionService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jna.Platform;

import java.awt.Desktop;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

abstract class FilesUiSelectionService {

    /**
     * Rebuilds TreePaths from the path arrays in error results so they can be compared with the
     * entries' own paths.
     */
    private final TreePathFactory treePathFactory;
    private final RestService restService;
    private final FilesUiFilesLoaderService loaderService;
    private final StringResource strRes;
    private final FilesUiDesktopUtilities filesUiDesktopUtilities;
    private final UiMutationService mutationService;
    private final UiSelectionService selectionService;

    FilesUiSelectionService(RestService restService,
                            TreePathFactory treePathFactory,
                            String source,
                            FilesUiFilesLoaderService loaderService,
                            StringResource strRes,
                            UiMutationService.Factory mutationServiceFactory,
                            com.jalvelio.ui.rest.UiSelectionService.Factory selectionServiceFactory,
                            FilesUiDesktopUtilities filesUiDesktopUtilities) {
        this.restService = restService;
        this.treePathFactory = treePathFactory;
        this.loaderService = loaderService;
        this.strRes = strRes;
        this.filesUiDesktopUtilities = filesUiDesktopUtilities;
        // Both services are bound to the source: a source s gives the endpoint prefixes s/model
        // and s/selection.
        this.mutationService = mutationServiceFactory.create(source + "/model");
        this.selectionService = selectionServiceFactory.create(source + "/selection");
    }

    /**
     * Each path helper converts the entry's TreePath into the string array the REST services take.
     */
    private String[] getComputerPath(FilesUiComputer computer) {
        return computer.getPath().toStringArray();
    }

    public void clear(FilesUiComputer computer) {
        selectionService.clearNode(getComputerPath(computer));
    }

    private String[] getNetworkPath(FilesUiNetwork network) {
        return network.getPath().toStringArray();
    }

    /**
     * Computers and networks offer include, remove and clear only; nodes add exclude, forget and
     * filtered variants; items offer include, exclude, remove and forget without filters.
     */
    public void include(FilesUiComputer computer) {
        selectionService.includeNode(getComputerPath(computer));
    }

    public void remove(FilesUiComputer computer) {
        selectionService.removeNode(getComputerPath(computer));
    }

    public void clear(FilesUiNetwork network) {
        selectionService.clearNode(getNetworkPath(network));
    }

    public void include(FilesUiNetwork network) {
        selectionService.includeNode(getNetworkPath(network));
    }

    public void remove(FilesUiNetwork network) {
        selectionService.removeNode(getNetworkPath(network));
    }

    private String[] getNodePath(FilesUiNode node) {
        return node.getPath().toStringArray();
    }

    public void include(FilesUiNode node) {
        selectionService.includeNode(getNodePath(node));
    }

    public void include(FilesUiNode node,
                        ItemNameFilter filter) {
        selectionService.includeNode(getNodePath(node), filter);
    }

    public void exclude(FilesUiNode node) {
        selectionService.excludeNode(getNodePath(node));
    }

    public void exclude(FilesUiNode node,
                        ItemNameFilter filter) {
        selectionService.excludeNode(getNodePath(node), filter);
    }

    public void remove(FilesUiNode node) {
        selectionService.removeNode(getNodePath(node));
    }

    public void remove(FilesUiNode node,
                       ItemNameFilter filter) {
        selectionService.removeNode(getNodePath(node), filter);
    }

    public void clear(FilesUiNode node) {
        selectionService.clearNode(getNodePath(node));
    }

    public void forget(FilesUiNode node) {
        mutationService.forgetNode(getNodePath(node));
    }

    private String[] getItemPath(FilesUiItem item) {
        return item.getPath().toStringArray();
    }

    public void include(FilesUiItem item) {
        selectionService.includeItem(getItemPath(item));
    }

    public void exclude(FilesUiItem item) {
        selectionService.excludeItem(getItemPath(item));
    }

    public void remove(FilesUiItem item) {
        selectionService.removeItem(getItemPath(item));
    }

    public void forget(FilesUiItem item) {
        mutationService.forgetItem(getItemPath(item));
    }

    /**
     * The batch methods differ only in the action name passed on; forget alone goes through mutate
     * instead of select.
     */
    public void include(List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> succeeded,
                        List<FilesUiTableEntry> failed) {
        select("include", entries, succeeded, failed);
    }

    public void include(ItemNameFilter filter,
                        List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> succeeded,
                        List<FilesUiTableEntry> failed) {
        select("include", filter, entries, succeeded, failed);
    }

    public void exclude(List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> succeeded,
                        List<FilesUiTableEntry> failed) {
        select("exclude", entries, succeeded, failed);
    }

    public void exclude(ItemNameFilter filter,
                        List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> succeeded,
                        List<FilesUiTableEntry> failed) {
        select("exclude", filter, entries, succeeded, failed);
    }

    public void remove(List<? extends FilesUiTableEntry> entries,
                       List<FilesUiTableEntry> succeeded,
                       List<FilesUiTableEntry> failed) {
        select("remove", entries, succeeded, failed);
    }

    public void remove(ItemNameFilter filter,
                       List<? extends FilesUiTableEntry> entries,
                       List<FilesUiTableEntry> succeeded,
                       List<FilesUiTableEntry> failed) {
        select("remove", filter, entries, succeeded, failed);
    }

    public void clear(List<? extends FilesUiTableEntry> entries,
                      List<FilesUiTableEntry> succeeded,
                      List<FilesUiTableEntry> failed) {
        select("clear", entries, succeeded, failed);
    }

    public void forget(List<? extends FilesUiTableEntry> entries,
                       List<FilesUiTableEntry> succeeded,
                       List<FilesUiTableEntry> failed) {
        mutate("forget", entries, succeeded, failed);
    }

    private void mutate(String action,
                        List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> succeeded,
                        List<FilesUiTableEntry> failed) {
        // Entries are keyed by type plus path because errors come back in that form. Two entries
        // with the same type and path share one map slot, so both are sent but only one ends in
        // succeeded or failed.
        Map<EntryId, FilesUiTableEntry> map = Maps.newHashMap();
        List<MutationCommand.Entry> list = Lists.newArrayList();
        for (FilesUiTableEntry entry : entries) {
            // The visitor tags items as "item" and nodes as "node", using the same string in the
            // key and the command so they match on the way back.
            entry.accept(new FilesUiTableEntryVisitor() {
                @Override
                public void visit(FilesUiItem item) {
                    map.put(new EntryId("item", item.getPath()), item);
                    list.add(new MutationCommand.Entry("item", getItemPath(item)));
                }

                @Override
                public void visit(FilesUiNode node) {
                    map.put(new EntryId("node", node.getPath()), node);
                    list.add(new MutationCommand.Entry("node", getNodePath(node)));
                }
            });
        }
        MutationCommandResult result = mutationService.mutate(action, list);

        // For example, sending three entries with one error result moves that entry to failed and
        // the other two to succeeded. Errors that match no remaining key are ignored.
        for (com.jalvelio.dto.model.MutationCommandResult.Entry entry : result.getErrors()) {
            EntryId id = new EntryId(entry.getEntry().getType(),
                                     treePathFactory.create(entry.getEntry().getPath()));
            Optional.ofNullable(map.remove(id))
                    .ifPresent(failed::add);
        }
        // Whatever no error claimed counts as succeeded, in HashMap iteration order rather than
        // input order.
        succeeded.addAll(map.values());
    }

    private void select(String action,
                        List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> succeeded,
                        List<FilesUiTableEntry> failed) {
        // An empty filter id means the action applies to the entries without a filter rule.
        select(action, OptionalLong.empty(), entries, succeeded, failed);
    }

    private void select(String action,
                        ItemNameFilter filter,
                        List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> succeeded,
                        List<FilesUiTableEntry> failed) {
        // A filter without a rule id is rejected with IllegalArgumentException before any entry is
        // visited.
        Preconditions.checkArgument(filter.getRuleId().isPresent(), "filter rule id required");
        select(action, filter.getRuleId(), entries, succeeded, failed);
    }

    private void select(String action,
                        OptionalLong filterId,
                        List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> succeeded,
                        List<FilesUiTableEntry> failed) {
        Map<EntryId, FilesUiTableEntry> map = Maps.newHashMap();
        List<com.jalvelio.dto.selection.SelectionCommand.Entry> list = Lists.newArrayList();
        for (FilesUiTableEntry entry : entries) {
            entry.accept(new FilesUiTableEntryVisitor() {

                @Override
                public void visit(FilesUiItem item) {
                    // Filtered actions apply only to nodes; an item in a filtered batch throws
                    // IllegalStateException during the loop, before any request is sent, leaving
                    // succeeded and failed untouched.
                    Preconditions.checkState(!filterId.isPresent(),
                            "filter operation unsupported on items");
                    map.put(new EntryId("item", item.getPath()), item);
                    list.add(new SelectionCommand.Entry("item", getItemPath(item)));
                }

                @Override
                public void visit(FilesUiNode node) {
                    map.put(new EntryId("node", node.getPath()), node);
                    list.add(new SelectionCommand.Entry("node", getNodePath(node)));
                }

            });
        }

        // The whole batch goes out as one select call; error matching below follows the same rules
        // as mutate.
        SelectionCommandResult result = selectionService.select(action, filterId, list);

        for (com.jalvelio.dto.selection.SelectionCommandResult.Entry entry : result.getErrors()) {
            EntryId id = new EntryId(entry.getEntry().getType(),
                                     treePathFactory.create(entry.getEntry().getPath()));
            Optional.ofNullable(map.remove(id))
                    .ifPresent(failed::add);
        }
        succeeded.addAll(map.values());
    }

    /**
     * Value key pairing an entry type with its tree path; equals and hashCode both use the two
     * fields, so keys built from an entry and from an error result are equal when type and path
     * match.
     */
    private static class EntryId {

        private final String type;
        private final TreePath path;

        EntryId(String type,
                TreePath path) {
            this.type = type;
            this.path = path;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            EntryId entryId = (EntryId) o;

            if (!type.equals(entryId.type)) {
                return false;
            }
            return path.equals(entryId.path);

        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            result = 31 * result + path.hashCode();
            return result;
        }

    }

    /**
     * The container supplies the requester, so this loads from whatever source the container was
     * built with.
     */
    public List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> load(FilesUiContainer container,
                                                                      Stream<? extends FilesUiTreeEntry> entries) {
        return loaderService.load(container.getRequester(), entries);
    }

    /**
     * Orders table entries by their type's own ordering first and by path only within the same
     * type; its shape suits use as a Comparator through a method reference.
     */
    static int compareTableEntries(FilesUiTableEntry e1,
                                   FilesUiTableEntry e2) {
        int cmp = e1.getTableEntryType().compareTo(e2.getTableEntryType());
        if (cmp == 0) {
            return e1.getPath().compareTo(e2.getPath());
        }
        return cmp;
    }

    public boolean isShowSupported(FilesUiTableEntry entry) {
        // Checks run cheapest and most specific first: the entry itself, then only a non-remote
        // service, then the desktop API. isDesktopSupported must come before getDesktop, which
        // throws when the desktop is unsupported.
        return isShowSupportedOnEntry(entry)
                && !restService.isRemote()
                && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);
    }

    private boolean isShowSupportedOnEntry(FilesUiTableEntry entry) {
        // Mutable holder because the anonymous visitor cannot assign a captured local; it starts
        // false.
        AtomicBoolean supported = new AtomicBoolean();
        entry.accept(new FilesUiTableEntryVisitor() {
            @Override
            public void visit(FilesUiItem item) {
                // No error counts as showable, an OFFLINE error does not, and any other error
                // still does.
                if (item.getError()
                        .map(e -> !e.equals(FilesUiItem.Error.OFFLINE))
                        .orElse(true)) {
                    if (Platform.isWindows()) {
                        supported.set(true);
                    } else {
                        // Off Windows the item's parent folder is what gets opened, so an item
                        // whose path has no parent is not showable.
                        if (item.getPath()
                                .getParent()
                                .isPresent()) {
                            supported.set(true);
                        }
                    }
                }
            }

            @Override
            public void visit(FilesUiNode node) {
                // Nodes are showable on every platform unless their error is OFFLINE.
                if (node.getError()
                        .map(e -> !e.equals(FilesUiNode.Error.OFFLINE))
                        .orElse(true)) {
                    supported.set(true);
                }
            }
        });
        return supported.get();
    }

    /**
     * On Windows the entry is opened with Explorer selecting it; elsewhere an item opens its
     * parent folder and a node opens itself.
     */
    public void show(FilesUiTableEntry entry) {
        entry.accept(new FilesUiTableEntryVisitor() {
            @Override
            public void visit(FilesUiItem item) {
                if (Platform.isWindows()) {
                    filesUiDesktopUtilities.openInWindowsExplorerWithSelection(item.getPath());
                } else {
                    TreePath itemPath = item.getPath()
                        .getParent()
                        .orElseThrow(() -> new IllegalArgumentException(strRes.getString("ui.show.in.file.manager.error.parent.path.required")));
                    filesUiDesktopUtilities.openInFileManager(itemPath);
                }
            }

            @Override
            public void visit(FilesUiNode node) {
                if (Platform.isWindows()) {
                    filesUiDesktopUtilities.openInWindowsExplorerWithSelection(node.getPath());
                } else {
                    filesUiDesktopUtilities.openInFileManager(node.getPath());
                }
            }
        });
    }

}
