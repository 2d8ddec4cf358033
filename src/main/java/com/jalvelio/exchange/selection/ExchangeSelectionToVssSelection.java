/*
 * Translates an Exchange mailbox database selection into rules on VSS component paths. configure
 * visits each database of each server in the model and, by that database's inclusion state,
 * includes or excludes its VSS path at PrimaryFeature authority. The rules go into two editors
 * that are kept in step: the main editor and one used without the unchanged-file optimization.
 */
package com.jalvelio.exchange.selection;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Optional;

public class ExchangeSelectionToVssSelection {
    private final ExchangeModel domainModel;
    /**
     * Cached from the model and queried once for every database.
     */
    private final BasicSelectionModel domainSelectionModel;

    public ExchangeSelectionToVssSelection( final ExchangeModel domainModel ) {
        this.domainModel = domainModel;
        this.domainSelectionModel = domainModel.getSelectionModel();
    }

    public void configure( final LayeredSelectionModelEditor editor, final LayeredSelectionModelEditor disabledUnchangedOptimizationEditor ) {
        for (final ExchangeServer server : domainModel.getServers()) {
            for (final ExchangeMailboxDatabase mailboxDatabase : server.getMailboxDatabases()) {
                configureMailboxDatabase(editor, disabledUnchangedOptimizationEditor, mailboxDatabase);
            }
        }
    }

    private void configureMailboxDatabase( final LayeredSelectionModelEditor editor, final LayeredSelectionModelEditor disabledUnchangedOptimizationEditor,
            final ExchangeMailboxDatabase mailboxDatabase ) {
        final SelectionNode selectionNode = new SelectionNode(mailboxDatabase.getPath().toSelectionPath());
        final TreePath componentPath = mailboxDatabase.getVssPath();
        // Only a full Yes inclusion adds an include rule; partial or other results fall through to
        // the rule check below.
        if (domainSelectionModel.isIncluded(selectionNode) == InclusionResult.Yes) {
            includeMailboxDatabase(editor, disabledUnchangedOptimizationEditor, componentPath);
        } else {
            Optional<NodeSelection> selectionState = domainSelectionModel.getSelectionState(selectionNode);
            if (selectionState.isPresent()) {
                NodeSelection nodeSelection = selectionState.get();
                Optional<NodeRuleType> ruleType = nodeSelection.getRuleType();
                // An explicit Exclusion rule on the database node yields an exclude on its VSS
                // path. A node with no rule, or another rule type, gets no rule here at all.
                if (ruleType.isPresent() && ruleType.get().equals(NodeRuleType.Exclusion)) {
                    excludeMailboxDatabase(editor, disabledUnchangedOptimizationEditor, componentPath);
                }
            }
        }
    }

    private void includeMailboxDatabase( final LayeredSelectionModelEditor editor, final LayeredSelectionModelEditor selectionModelEditoNoOptimization,
            final TreePath databaseComponentPath ) {
        // The same path is written to both editors so the no-optimization view matches the main
        // one.
        editor.getLayerEditor(Authority.PrimaryFeature).includeNode(databaseComponentPath);
        selectionModelEditoNoOptimization.getLayerEditor(Authority.PrimaryFeature).includeNode(databaseComponentPath);
    }

    private void excludeMailboxDatabase( final LayeredSelectionModelEditor editor, final LayeredSelectionModelEditor selectionModelEditorNoOptimization,
            final TreePath databaseComponentPath ) {
        // Mirrors includeMailboxDatabase with exclusion, again writing both editors identically.
        editor.getLayerEditor(Authority.PrimaryFeature).excludeNode(databaseComponentPath);
        selectionModelEditorNoOptimization.getLayerEditor(Authority.PrimaryFeature).excludeNode(databaseComponentPath);
    }
}
