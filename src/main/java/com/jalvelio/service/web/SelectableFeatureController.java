/*
 * Shared by controllers whose feature's selection and model the UI edits entry by entry. Both
 * routes loop over the command's entries, turn each path array into a TreePath, and dispatch on
 * the pair of entry type and command action to a call on the subclass's SelectableFeatureService
 * or MutableFeatureService. The apply method wraps each call, logs a failure and turns it into a
 * message, so the result pairs each failed entry with its message under the command's action.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.model.MutationCommandResult;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.selection.SelectionCommandResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The two editing routes of a feature whose backup selection the UI edits in a tree:
 * {@code <feature>/selection} (include, exclude, remove, clear) and {@code <feature>/model} (forget,
 * remember). A subclass names the feature by its class-level request mapping. Each entry is applied
 * on its own; one that fails is answered in the result's errors and does not stop the others.
 */
public abstract class SelectableFeatureController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectableFeatureController.class);

    private static final String NODE = "node";
    private static final String ITEM = "item";

    private final TreePathFactory treePathFactory;

    protected SelectableFeatureController(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    /**
     * Fetched once at the start of each selection request and used for all of its entries;
     * getMutableFeatureService is used the same way by the model route.
     */
    protected abstract SelectableFeatureService getSelectableFeatureService();

    protected abstract MutableFeatureService getMutableFeatureService();

    /**
     * One entry's edit, receiving the entry type and its built path; it may throw IOException,
     * which apply catches along with runtime exceptions.
     */
    private interface EntryEdit {
        void apply(String type, TreePath path) throws IOException;
    }

    @PostMapping("selection")
    public SelectionCommandResult select(@RequestBody SelectionCommand command) {
        SelectableFeatureService service = getSelectableFeatureService();
        // A missing filter id becomes an empty OptionalLong, so node include, exclude and remove
        // never receive null.
        OptionalLong filterId = command.getFilterId() == null ? OptionalLong.empty() : command.getFilterId();
        List<SelectionCommandResult.Entry> errors = new ArrayList<>();
        for (SelectionCommand.Entry entry : command.getEntries()) {
            apply(command.getAction(), entry.getType(), entry.getPath(), (type, path) -> {
                // Type and action are joined with one space and matched as one string,
                // case-sensitively: type "node" with action "clear" gives "node clear" and calls
                // clearNode, while "item clear" has no case and falls to default, whose
                // IllegalArgumentException apply records as that entry's error.
                switch (type + " " + command.getAction()) {
                    case "node include" -> service.includeNode(path, filterId);
                    case "node exclude" -> service.excludeNode(path, filterId);
                    case "node remove" -> service.removeNode(path, filterId);
                    case "node clear" -> service.clearNode(path);
                    case "item include" -> service.includeItem(path);
                    case "item exclude" -> service.excludeItem(path);
                    case "item remove" -> service.removeItem(path);
                    default -> throw unsupported(command.getAction(), type);
                }
            }).ifPresent(message -> errors.add(new SelectionCommandResult.Entry(entry, message)));
        }
        // Holds only failed entries, so an empty list means every entry was applied.
        return new SelectionCommandResult(command.getAction(), errors);
    }

    @PostMapping("model")
    public MutationCommandResult mutate(@RequestBody MutationCommand command) {
        MutableFeatureService service = getMutableFeatureService();
        List<MutationCommandResult.Entry> errors = new ArrayList<>();
        for (MutationCommand.Entry entry : command.getEntries()) {
            apply(command.getAction(), entry.getType(), entry.getPath(), (type, path) -> {
                // Only forget and remember exist here, for nodes and items; any other pair, such
                // as "node include", becomes an unsupported-action error for that entry.
                switch (type + " " + command.getAction()) {
                    case "node forget" -> service.forgetNode(path);
                    case "node remember" -> service.rememberNode(path);
                    case "item forget" -> service.forgetItem(path);
                    case "item remember" -> service.rememberItem(path);
                    default -> throw unsupported(command.getAction(), type);
                }
            }).ifPresent(message -> errors.add(new MutationCommandResult.Entry(entry, message)));
        }
        return new MutationCommandResult(command.getAction(), errors);
    }

    /**
     * @return the error message when the entry could not be applied
     */
    private Optional<String> apply(String action, String type, String[] path, EntryEdit edit) {
        try {
            // The path is built inside the try, so a runtime exception from the factory is
            // reported as this entry's error instead of failing the whole request.
            edit.apply(type, treePathFactory.create(path));
            return Optional.empty();
        } catch (IOException | RuntimeException e) {
            // The path is logged joined with slashes, e.g. {"a","b"} as "a/b", and the exception
            // is passed last so its stack trace is logged too.
            LOGGER.warn("could not {} {} {}", action, type, String.join("/", path), e);
            // Falls back to the exception's simple class name when it has no message, e.g. a
            // NullPointerException without text yields "NullPointerException".
            return Optional.of(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Returned rather than thrown, so the switch's default arm throws it; the message names both
     * parts, e.g. "unsupported action clear on item".
     */
    private static IllegalArgumentException unsupported(String action, String type) {
        return new IllegalArgumentException("unsupported action " + action + " on " + type);
    }
}
