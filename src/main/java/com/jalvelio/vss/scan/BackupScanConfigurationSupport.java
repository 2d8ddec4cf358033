/*
 * Runs the pre-backup offline checks against a freshly scanned VSS model and returns the inclusion
 * models for entities that may be backed up while offline. checksOnBackup first asks the inherited
 * offline-entity detection which selected entities have offline models. It treats those as
 * supported when looking for selected writers missing from the live model, then checks the
 * remaining selected component paths against the explicitly included components. Each missing
 * writer or component is reported as a fatal issue and logged, and once all of one kind are
 * reported, a VssOfflineWriterException stops the run.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.jalvelio.vsstypes.GeneralVssException;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupScanConfigurationSupport extends ScanConfigurationSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupScanConfigurationSupport.class);

    private final ComponentPathSupport componentPathSupport;

    /**
     * Writer class ids that may be absent from the live model without counting as offline.
     */
    private final Set<UUID> allowedOfflineWriters;

    public BackupScanConfigurationSupport(StringResource strRes, final ComponentPathSupport componentPathSupport,
            final Set<UUID> selectedWriterClassIds, final Set<UUID> allowedOfflineWriters,
            final SelectionSpecFactory vssWriterSelectionSpecFactory, final VolumeShadowCopyService volumeShadowCopyService,
            final VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory,
            final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
            final VssOfflineEntityDetector vssOfflineEntityDetector) {
        super(strRes, selectedWriterClassIds, vssWriterSelectionSpecFactory, volumeShadowCopyService,
                vssExplicitInclusionServiceFactory, vssSelectionModelConfiguratorFactory, vssOfflineEntityDetector);
        this.componentPathSupport = componentPathSupport;
        this.allowedOfflineWriters = allowedOfflineWriters;
    }

    /**
     * The order matters: the writer check must know which writers have offline models, and the
     * component check runs only on selected paths that have none. If the writer check throws, the
     * component check never runs and no inclusion models are returned.
     */
    public Iterable<InclusionModel> checksOnBackup(Optional<VssTreeModel> oldModel, VssTreeModel liveModel,
            final Iterable<VssWriterComponentId> explicitlyIncludedComponents, IssueHandler issueHandler)
            throws GeneralVssException {
        final Set<TreePath> selectedComponentPaths = getSelectedWriterComponentPaths();

        final VssOfflineEntityResult result = checkForOfflineVssEntities(issueHandler, liveModel,
                selectedComponentPaths);

        final Map<UUID, Map<TreePath, InclusionModel>> offlineModels = result.getOfflineModels();

        checkForOfflineWriters(issueHandler, oldModel, liveModel, offlineModels.keySet());

        // Flattens the per-writer maps into every component path that has an offline model,
        // regardless of writer.
        final Set<TreePath> offlineComponentPaths = offlineModels.values()
                .stream()
                .flatMap(m -> m.keySet()
                        .stream())
                .collect(Collectors.toSet());

        // Sets.difference returns a read-only view, which is why checkForOfflineWriterComponents
        // copies it before removing entries.
        final Set<TreePath> componentPaths = Sets.difference(selectedComponentPaths, offlineComponentPaths);

        checkForOfflineWriterComponents(issueHandler, componentPaths, explicitlyIncludedComponents);

        // The returned list holds every offline inclusion model from every writer, in the
        // iteration order of the maps.
        final ImmutableList.Builder<InclusionModel> builder = ImmutableList.builder();
        offlineModels.values().forEach(c -> c.values().forEach(builder::add));
        return builder.build();
    }

    /**
     * A selected writer is offline only if it is missing from the live model, has no offline model
     * and is not in allowedOfflineWriters. The old model, when present, supplies a name from that
     * writer's first instance, so the message reads 'Name' followed by the id in parentheses, or
     * just the id when no name is found.
     */
    void checkForOfflineWriters(IssueHandler issueHandler, final Optional<VssTreeModel> oldModel,
            final VssTreeModel liveModel, final Set<UUID> supportedOfflineWriters) throws GeneralVssException {
        final Set<UUID> writers = Sets.newHashSet(getSelectedWriterClassIds());
        writers.removeAll(liveModel.getWriterClassIds());
        writers.removeAll(supportedOfflineWriters);
        writers.removeAll(allowedOfflineWriters);

        for (UUID writerId : writers) {
            final Optional<String> writerName = oldModel.flatMap(model -> model.findWriterById(writerId))
                    .flatMap(model -> model.getInstances()
                            .stream()
                            .findFirst())
                    .map(model -> model.getMetadata()
                            .getName());
            final String key = "vss.selected.writer.0.is.offline";
            final String writerIdentifier = writerName.map(name -> "'" + name + "' (" + writerId + ")")
                    .orElse(writerId.toString());
            final Issue issue = Issue.fatal(key, new String[] { writerIdentifier });
            issueHandler.handle(issue);
            LOGGER.error(issue.format(strRes));
        }

        // Every offline writer has been reported before this point, so the handler sees all of
        // them; the exception text only distinguishes one from several, giving the count for two
        // or more. Nothing is thrown when none are offline.
        if (writers.size() == 1) {
            throw new VssOfflineWriterException(strRes.getString("vss.a.selected.writer.was.not.found"));
        } else if (writers.size() > 1) {
            throw new VssOfflineWriterException(
                    MessageFormat.format(strRes.getString("vss.0.selected.writers.were.not.found"), writers.size()));
        }
    }

    /**
     * A selected component path is cleared when it equals, or is an ancestor of, the path of an
     * explicitly included component; a selected path writer\db is cleared by an included component
     * at writer\db\log. Whatever remains is reported as offline.
     */
    void checkForOfflineWriterComponents(IssueHandler issueHandler, Set<TreePath> components,
            final Iterable<VssWriterComponentId> explicitlyIncludedComponents) {
        // Works on a copy so that removeIf is allowed on the read-only difference view passed in
        // by checksOnBackup, and the caller's set stays unchanged.
        components = Sets.newHashSet(components);
        for (VssWriterComponentId component : explicitlyIncludedComponents) {
            final TreePath path = componentPathSupport.getComponentPath(component);
            components.removeIf(c -> c.isAncestorOf(path) || c.equals(path));
        }

        for (final TreePath path : components) {
            final Issue issue = Issue.fatal("vss.selected.writer.component.0.is.offline",
                    new String[] { path.getFullPath(Joiner.on(File.separatorChar)) });
            issueHandler.handle(issue);
            LOGGER.error(issue.format(strRes));
        }

        // Same reporting rule as for writers: all issues first, then one exception worded by
        // count.
        if (components.size() == 1) {
            throw new VssOfflineWriterException(strRes.getString("vss.a.selected.writer.component.was.not.found"));
        } else if (components.size() > 1) {
            throw new VssOfflineWriterException(MessageFormat
                    .format(strRes.getString("vss.0.selected.writer.components.were.not.found"), components.size()));
        }
    }
}
