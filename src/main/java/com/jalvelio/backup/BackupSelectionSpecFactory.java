/*
 * Builds a SelectionSpec by merging the VSS writer editors of every backup service into one set of
 * three layered editors. Each service's editors are gathered once into a map keyed by feature type
 * and reused on later calls. createSpec folds them over an empty identity triple with
 * VssWriterEditors::merge. It then builds the selection, ignore-last-modified and
 * mandatory-patching models from the merged result.
 */
package com.jalvelio.backup;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssServiceSnap;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BackupSelectionSpecFactory implements SelectionSpecFactory {
    private final List<VssBackupService> services;
    private final IssueHandler issueHandler;
    /**
     * Lazily filled cache of each service's editors; it stays empty until the first createSpec
     * call.
     */
    private final Map<FeatureType, VssWriterEditors> vssFeatureWriterEditorsMap;

    public BackupSelectionSpecFactory(List<VssBackupService> services,
                                      IssueHandler issueHandler) {
        this.services = services;
        this.issueHandler = issueHandler;
        vssFeatureWriterEditorsMap = Maps.newHashMap();
    }

    @Override
    public SelectionSpec createSpec() {
        BasicLayeredSelectionModelEditor writerSelectionModelEditor = new BasicLayeredSelectionModelEditor();
        BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();

        // New empty editors on each call serve as the identity for the fold, so with no services
        // the spec is built from three empty editors.
        VssWriterEditors identityWriterEditor = new VssWriterEditors(
                writerSelectionModelEditor,
                ignoreLastModifiedEditor,
                new BasicLayeredSelectionModelEditor());

        // The fold visits values in HashMap iteration order, so the merge order does not follow
        // the order of the services list.
        VssWriterEditors writerEditor = buildFeatureVssWriterEditors()
                .values().
                        stream().
                        reduce(identityWriterEditor, VssWriterEditors::merge);

        return new BasicSelectionSpec(
                writerEditor.getVssWriterSelectionModelEditor().build(),
                writerEditor.getIgnoreLastModifiedEditor().build(),
                writerEditor.getMandatoryPatchingEditor().build());
    }

    private Map<FeatureType, VssWriterEditors> buildFeatureVssWriterEditors() {
        // The cache is filled only while it is empty; with no services it stays empty and this
        // branch runs on every call.
        if (vssFeatureWriterEditorsMap.isEmpty()) {
            vssFeatureWriterEditorsMap.putAll(
                    services.stream()
                            .collect(Collectors.toMap(
                                    VssServiceSnap::getFeatureType,
                                    service -> service.getVssWriterEditors(issueHandler))
                            )
            );
        }

        return vssFeatureWriterEditorsMap;
    }
}
