/*
 * Builds file selections from a VSS tree model. First, every writer instance's exclude-file
 * descriptors become exclusions in the total file selection editor. Then each explicitly included
 * component, together with its implicitly included components, has its file, database file and
 * database log file descriptors included in up to three editors: the total editor, a new
 * per-component user layer, and the disabled-unchanged-optimization editor when the component's
 * path is in that set. Every descriptor path goes through the path resolver, and empty results are
 * skipped with a warning. The per-component editors are returned keyed by component id.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VssTreeModelToFileSelectionTranslator
{
    private static final Logger LOG = LoggerFactory.getLogger(VssTreeModelToFileSelectionTranslator.class);

    private final VssTreeModelToFileSelectionFileDescriptorTranslator fileDescriptorTranslator;
    private final VssPathResolver vssPathResolver;
    /**
     * Inclusion descriptors whose backup type mask fails containedIn against this value are
     * skipped without any log; exclusion descriptors are never checked against it.
     */
    private final VssFileSpecBackupType backupTypeRequired;
    /**
     * Checked against each explicit component's own path; only an inclusion result of Yes routes
     * that component's files into the extra editor.
     */
    private final SelectionModel vssDisabledUnchangedOptimizationSet;
    private final StringResource stringResource;

    public VssTreeModelToFileSelectionTranslator(VssTreeModelToFileSelectionFileDescriptorTranslator fileDescriptorTranslator,
                                                 VssPathResolver vssPathResolver, VssFileSpecBackupType backupTypeRequired,
                                                 SelectionModel vssDisabledUnchangedOptimizationSet, StringResource stringResource)
    {
        this.fileDescriptorTranslator = fileDescriptorTranslator;
        this.vssPathResolver = vssPathResolver;
        this.backupTypeRequired = backupTypeRequired;
        this.vssDisabledUnchangedOptimizationSet = vssDisabledUnchangedOptimizationSet;
        this.stringResource = stringResource;
    }

    public VssTreeModelToFileSelectionResult apply(VssTreeModel vssTreeModel, StandardSelectionEditor totalFileSelectionEditor,
                                                   StandardSelectionEditor disabledUnchangedOptimizationEditor)
    {
        // Exclusions from all instances are written to the total editor before any inclusion, and
        // they are never added to the per-component editors built below.
        configureWriterExclusions(vssTreeModel, totalFileSelectionEditor);

        // Guava's ImmutableMap builder throws at build time on a repeated key, so a component id
        // that appears twice in the explicit list makes apply fail.
        ImmutableMap.Builder<VssWriterComponentId, BasicLayeredSelectionModelEditor> builder = ImmutableMap.builder();

        for (VssWriterComponentId componentId : vssTreeModel.getExplicitlyIncludedComponentsForBackup())
        {
            VssTreeComponentModel componentModel = vssTreeModel.getComponentById(componentId);
            BasicLayeredSelectionModelEditor componentEditor = configureComponent(componentModel, totalFileSelectionEditor,
                                                                                  disabledUnchangedOptimizationEditor);
            builder.put(componentId, componentEditor);
        }

        return new VssTreeModelToFileSelectionResult(builder.build());
    }

    private void configureWriterExclusions(VssTreeModel vssTreeModel, StandardSelectionEditor totalFileSelectionEditor)
    {
        for (VssTreeWriterInstanceModel instanceModel : vssTreeModel.getInstances())
        {
            processWriterExclusions(instanceModel, totalFileSelectionEditor);
        }
    }

    private BasicLayeredSelectionModelEditor configureComponent(VssTreeComponentModel componentModel, StandardSelectionEditor totalFileSelectionEditor, StandardSelectionEditor disabledUnchangedOptimizationEditor)
    {
        BasicLayeredSelectionModelEditor componentEditor = new BasicLayeredSelectionModelEditor();

        List<StandardSelectionEditor> editors;

        // Any inclusion result other than Yes falls to the two-editor list, so the extra editor
        // stays untouched for that component.
        if (vssDisabledUnchangedOptimizationSet.isIncluded(new SelectionNode(componentModel.getPath())) == InclusionResult.Yes)
        {
            // the component is in the disabled unchanged optimization set, so its file set is also included
            // in the disabled unchanged optimization selection
            editors = Arrays.asList(totalFileSelectionEditor, disabledUnchangedOptimizationEditor, componentEditor.getLayerEditor(Authority.User));
        }
        else
        {
            editors = Arrays.asList(totalFileSelectionEditor, componentEditor.getLayerEditor(Authority.User));
        }
        includeFileSets(componentModel, editors);

        // Implicit components reuse the explicit component's editor list, so they land in the same
        // user layer, and the optimization decision comes only from the explicit component's path.
        for (VssTreeComponentModel implicitModel : componentModel.getImplicitlyIncludedComponentsForBackup())
        {
            includeFileSets(implicitModel, editors);
        }

        return componentEditor;
    }

    /**
     * Callers must still check isEmpty on the result themselves; this method only logs the empty
     * case and passes the path through.
     */
    private TreePath resolveNodePath(VssWriterMetadataFileDescriptor fileDescriptor)
    {
        TreePath nodePath = vssPathResolver.resolve(fileDescriptor.getPath());

        logEmptyPathWarning(fileDescriptor, nodePath);
        logFileDescriptorDebugMessage(fileDescriptor, nodePath);

        return nodePath;
    }

    private void logEmptyPathWarning(VssWriterMetadataFileDescriptor fileDescriptor, TreePath nodePath) {
        if (nodePath.isEmpty())
        {
            // The localized message takes the descriptor's file spec as its single argument.
            LOG.warn(MessageFormat.format(stringResource.getString("ignoring.vss.file.descriptor.0.due.to.empty.path"), fileDescriptor.getFileSpec()));
        }
    }

    private void logFileDescriptorDebugMessage(VssWriterMetadataFileDescriptor fileDescriptor, TreePath nodePath) {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Translating file descriptor; node='{}', fileSpec='{}', recursive='{}'", nodePath, fileDescriptor.getFileSpec(), fileDescriptor.isRecursive());
        }
    }

    /**
     * Exclude descriptors are read by index from 0 up to getExcludeFileCount; a count of zero does
     * nothing. The translator decides which of the three callbacks runs for each descriptor, and
     * the third reference binds to the excludeNode overload that fits the filtered-callback shape.
     */
    private void processWriterExclusions(VssTreeWriterInstanceModel instanceModel, StandardSelectionEditor editor) {
        processWriterExclusionsDebugMessage(instanceModel);

        VssWriterMetadata metadata = instanceModel.getMetadata();
        for (int i = 0; i < metadata.getExcludeFileCount(); i++) {
            VssWriterMetadataFileDescriptor fileDescription = metadata.getExcludeFile(i);
            TreePath nodePath = resolveNodePath(fileDescription);

            if (!nodePath.isEmpty()) {
                fileDescriptorTranslator.translate(nodePath, fileDescription,
                        editor::excludeNode,
                        editor::excludeItem,
                        editor::excludeNode
                );
            }
        }
    }

    private void processWriterExclusionsDebugMessage(VssTreeWriterInstanceModel writerInstanceModel)
    {
        if (LOG.isDebugEnabled())
        {
            // Logs the instance path joined with backslashes, followed by the writer name.
            LOG.debug("Including writer: {}:{}", writerInstanceModel.getPath().getFullPath(Joiner.on('\\')), writerInstanceModel.getMetadata().getName());
        }
    }

    private void includeFileSets(VssTreeComponentModel componentModel, Iterable<StandardSelectionEditor> editors) {
        logIncludeFileSetsDebugMessage(componentModel);

        // The three descriptor lists are handled in a fixed order: plain files, then database
        // files, then database log files. Each list is passed as a count plus an index getter.
        VssWriterMetadataComponent component = componentModel.getMetadata();
        includeFileSet(editors, component.getFileCount(), component::getFile);
        includeFileSet(editors, component.getDatabaseFileCount(), component::getDatabaseFile);
        includeFileSet(editors, component.getDatabaseLogFileCount(), component::getDatabaseLogFile);
    }

    private void logIncludeFileSetsDebugMessage(VssTreeComponentModel componentModel)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Including files for component: {}", componentModel.getPath().getFullPath(Joiner.on('\\')));
        }
    }

    /**
     * Each callback given to the translator fans out to every editor in list order. For example,
     * with three editors, a descriptor that the translator maps to includeNode calls includeNode
     * on all three with the same path.
     */
    private void includeFileSet(Iterable<StandardSelectionEditor> editors, int count, IntFunction<VssWriterMetadataFileDescriptor> operation)
    {
        for (int j = 0; j < count; j++)
        {
            VssWriterMetadataFileDescriptor fileDescription = operation.apply(j);
            TreePath nodePath = resolveNodePath(fileDescription);
            if (!nodePath.isEmpty())
            {
                int backupTypeMask = fileDescription.getBackupTypeMask();
                // The mask is read only after the empty-path check, so a descriptor with an empty
                // path is warned about even when its type would have been rejected.
                if (backupTypeRequired.containedIn(backupTypeMask)) {
                    fileDescriptorTranslator.translate(nodePath, fileDescription,
                            path -> editors.forEach(e -> e.includeNode(path)),
                            path -> editors.forEach(e -> e.includeItem(path)),
                            (path, filter) -> editors.forEach(e -> e.includeNode(path, filter))
                    );
                }
            }
        }
    }

}
