/*
 * Keeps the VSS writer list and a layered selection editor whose User layer holds the choices, and
 * builds the Swing tree the view draws from them. reset replaces both and starts from a new
 * editor, so edits made before a reset are lost. include, exclude and clear change the User layer
 * of the current editor in place. Each change, including every reset, runs every registered
 * listener on the calling thread. Inclusion queries are answered from a selection model newly
 * built from the editor.
 */
package com.jalvelio.ui.vss.generic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.vss.generic.GenericVssWriterComponentModel;
import com.jalvelio.dto.vss.generic.GenericVssWriterModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicStandardSelectionEditor;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Holds the VSS writers of the applications mode and the user's selection over them. Writers and
 * their components are addressed by the paths the service gives them. When editable, include,
 * exclude and clear change the user layer of the selection; listeners hear of every change.
 */
public class GenericVssUiController {

    private final TreePathFactory treePathFactory;
    private final boolean editable;
    /**
     * Decides which components appear in the tree; the backup factory passes
     * isSelectableForBackup.
     */
    private final Predicate<GenericVssWriterComponentModel> selectable;
    /**
     * Copy-on-write, so a listener can register another listener during notification without a
     * ConcurrentModificationException.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * Starts empty so buildTree and getSelectionModel work before the first reset.
     */
    private List<GenericVssWriterModel> writers = Collections.emptyList();
    private BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

    GenericVssUiController(TreePathFactory treePathFactory, boolean editable,
                           Predicate<GenericVssWriterComponentModel> selectable) {
        this.treePathFactory = treePathFactory;
        this.editable = editable;
        this.selectable = selectable;
    }

    /**
     * Shows the given writers with an empty selection.
     */
    public void reset(List<GenericVssWriterModel> writers) {
        reset(writers, null);
    }

    /**
     * Shows the given writers with the user layer of the given selection (none when null).
     */
    void reset(List<GenericVssWriterModel> writers, SelectionModel selection) {
        // Copied so later changes to the caller's list do not alter the tree. A null list fails
        // here, before any state changes.
        this.writers = new ArrayList<>(Preconditions.checkNotNull(writers, "writers"));
        // The selection loads into a new editor that is swapped in only afterwards, so a load that
        // throws leaves the previous editor in place.
        BasicLayeredSelectionModelEditor newEditor = new BasicLayeredSelectionModelEditor();
        if (selection != null) {
            // Loaded against an empty root path, into the User authority layer.
            SelectionIO.load(selection, treePathFactory.createEmpty(), newEditor, Authority.User);
        }
        this.editor = newEditor;
        fireChanged();
    }

    public BasicSelectionModel getSelectionModel() {
        // Built from the editor on every call, so getInclusion pays this cost for each entry it is
        // asked about.
        return editor.build();
    }

    boolean isEditable() {
        return editable;
    }

    /**
     * The tree of writers and their components; components that cannot be selected here are left
     * out, and so are writers left without components.
     */
    DefaultMutableTreeNode buildTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for (GenericVssWriterModel writer : writers) {
            // Writers without a name are labelled by their path joined with backslashes; for
            // example, path {a, b} gives a\b. Writer entries are passed true like component
            // entries.
            DefaultMutableTreeNode writerNode = new DefaultMutableTreeNode(new GenericVssUiEntry(
                    writer.getName().orElseGet(() -> String.join("\\", writer.getPath())), path(writer.getPath()), true));
            for (GenericVssWriterComponentModel component : writer.getComponents()) {
                if (selectable.test(component)) {
                    // Component nodes are created with allowsChildren false, so the tree treats
                    // them as leaves; writer nodes keep the default.
                    writerNode.add(new DefaultMutableTreeNode(new GenericVssUiEntry(
                            component.getName().orElseGet(() -> String.join("\\", component.getPath())),
                            path(component.getPath()), true), false));
                }
            }
            // Drops writers whose components were all filtered out, for example a writer none of
            // whose components can be selected for backup.
            if (writerNode.getChildCount() > 0) {
                root.add(writerNode);
            }
        }
        return root;
    }

    private TreePath path(String[] elements) {
        // A null path becomes an empty TreePath instead of an error.
        return treePathFactory.create(elements == null ? new String[0] : elements);
    }

    InclusionResult getInclusion(GenericVssUiEntry entry) {
        return getSelectionModel().isIncluded(new SelectionNode(entry.getPath()));
    }

    void include(GenericVssUiEntry entry) {
        edit(entry, userLayer -> userLayer.includeNode(entry.getPath()));
    }

    void exclude(GenericVssUiEntry entry) {
        edit(entry, userLayer -> userLayer.excludeNode(entry.getPath()));
    }

    void clear(GenericVssUiEntry entry) {
        edit(entry, userLayer -> userLayer.clearNode(entry.getPath()));
    }

    private void edit(GenericVssUiEntry entry, java.util.function.Consumer<BasicStandardSelectionEditor> change) {
        // Ignores edits in a read-only controller, such as the one the backup factory builds, and
        // on unselectable entries; no listener runs in those cases.
        if (!editable || !entry.isSelectable()) {
            return;
        }
        // Only the User layer editor is changed; the editor's other layers are not touched.
        change.accept(editor.getLayerEditor(Authority.User));
        fireChanged();
    }

    void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    private void fireChanged() {
        // Listeners run one after another in registration order on the calling thread; one that
        // throws stops the rest and reaches the caller of include, exclude, clear or reset.
        listeners.forEach(Runnable::run);
    }
}
