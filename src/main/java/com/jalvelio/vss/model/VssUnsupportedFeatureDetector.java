/*
 * Walks a VSS tree model as a visitor and raises a warning for each writer or component feature
 * that is not supported under the checks switched on at construction. Writer instances are checked
 * for restore-method settings, and for network or alternate locations on their exclude-file
 * descriptors. Components are checked for dependencies, partial files, directed targets and
 * alternate mappings, and their file, database and database-log descriptors get the same location
 * rules. Every warning goes through one of two funnels that log it, pass it to the shared issue
 * handler and raise a per-detector count, which callers read once the walk is done.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vsstypes.VssRestoreMethodType;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;
import com.jalvelio.vsstypes.VssWriterMetadataRestoreMethod;
import com.jalvelio.vsstypes.VssWriterRestoreInvolvementType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VssUnsupportedFeatureDetector implements VssTreeEntryVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(VssUnsupportedFeatureDetector.class);

    /**
     * Holds the check switches and collaborators, so each call to create yields a fresh detector
     * whose issue count starts at zero rather than one detector whose count keeps growing across
     * walks.
     */
    public static class Factory {
        private final VssPathResolver pathResolver;
        private final IssueHandler issueHandler;
        private final boolean fsrChecks;
        private final boolean backupChecks;
        private final boolean restoreChecks;
        private final StringResource strRes;

        public Factory(VssPathResolver pathResolver, final IssueHandler issueHandler, final boolean fsrChecks,
                final boolean backupChecks, final boolean restoreChecks, StringResource strRes) {
            this.pathResolver = pathResolver;
            this.issueHandler = issueHandler;
            this.fsrChecks = fsrChecks;
            this.backupChecks = backupChecks;
            this.restoreChecks = restoreChecks;
            this.strRes = strRes;
        }

        public VssUnsupportedFeatureDetector create() {
            return new VssUnsupportedFeatureDetector(pathResolver, issueHandler, fsrChecks, backupChecks, restoreChecks, strRes);
        }
    }

    private final VssPathResolver pathResolver;
    private final IssueHandler issueHandler;
    private final boolean fsrChecks;
    private final boolean backupChecks;
    private final boolean restoreChecks;
    private final StringResource strRes;
    /**
     * Number of issues raised by this instance; only handleFeatureIssue and handleFileIssue
     * increase it, once per issue passed to the handler.
     */
    private int issueCount;

    private VssUnsupportedFeatureDetector(VssPathResolver pathResolver, final IssueHandler handler, final boolean fsrChecks,
            final boolean backupChecks, final boolean restoreChecks, StringResource strRes) {
        this.pathResolver = pathResolver;
        this.issueHandler = handler;

        this.fsrChecks = fsrChecks;
        this.backupChecks = backupChecks;
        this.restoreChecks = restoreChecks;
        this.strRes = strRes;

        this.issueCount = 0;
    }

    /**
     * Package-private read of the running total; it covers every visit made so far on this
     * instance, so reading it mid-walk gives a partial count.
     */
    int getIssueCount() {
        return issueCount;
    }

    /**
     * Writer nodes carry nothing to check here; the work is done on their instances and
     * components.
     */
    @Override
    public void visit(VssTreeWriterModel writerModel) {
    }

    /**
     * Restore checks and backup checks are independent: with only restoreChecks set the exclude
     * files are never looked at, and with only backupChecks set the restore method is skipped.
     * fsrChecks plays no part at instance level.
     */
    @Override
    public void visit(VssTreeWriterInstanceModel instanceModel) {
        if (restoreChecks) {
            unsupportedRestoreMethod(instanceModel);
        }
        if (backupChecks) {
            final VssWriterMetadata metadata = instanceModel.getMetadata();
            // Exclude files go through the same alternate-location and network-path rules as
            // component files, and are reported against the instance path.
            for (final VssWriterMetadataFileDescriptor fileDescription : getFileDescriptorList(metadata.getExcludeFileCount(),
                    metadata::getExcludeFile)) {
                checkFileDescriptorsForUnsupportedFeatures(instanceModel, fileDescription);
            }
        }
    }

    /**
     * A writer without a restore method raises nothing here; when one is present the three checks
     * run independently, so one method can yield up to three warnings.
     */
    private void unsupportedRestoreMethod(final VssTreeWriterInstanceModel instanceModel) {
        final Optional<VssWriterMetadataRestoreMethod> restoreMethod = instanceModel.getMetadata()
                .getRestoreMethod();
        if (restoreMethod.isPresent()) {
            unsupportedRestoreMethodAlternateMappingCheck(instanceModel, restoreMethod.get());
            unsupportedRestoreMethodTypeCheck(instanceModel, restoreMethod.get());
            unsupportedRestoreMethodModeCheck(instanceModel, restoreMethod.get());
        }
    }

    private void unsupportedRestoreMethodAlternateMappingCheck(final VssTreeWriterInstanceModel instanceModel,
            final VssWriterMetadataRestoreMethod restoreMethod) {
        // Any alternate mapping at all, even a single one, counts as unsupported.
        if (restoreMethod.getAlternateMappingCount() > 0) {
            handleFeatureIssue(getIssueFor(instanceModel, "vss.unsupported.feature.restore.method.alternate.mapping"));
        }
    }

    /**
     * Warns unless the method is one of the four accepted types; VSS_RME_CUSTOM, for example,
     * passes, while any value outside the chain raises the type warning.
     */
    private void unsupportedRestoreMethodTypeCheck(final VssTreeWriterInstanceModel instanceModel,
            final VssWriterMetadataRestoreMethod restoreMethod) {
        if (restoreMethod.getMethod() != VssRestoreMethodType.VSS_RME_RESTORE_IF_CAN_REPLACE) {
            if (restoreMethod.getMethod() != VssRestoreMethodType.VSS_RME_RESTORE_AT_REBOOT) {
                if (restoreMethod.getMethod() != VssRestoreMethodType.VSS_RME_RESTORE_AT_REBOOT_IF_CANNOT_REPLACE) {
                    if (restoreMethod.getMethod() != VssRestoreMethodType.VSS_RME_CUSTOM) {
                        handleFeatureIssue(getIssueFor(instanceModel, "vss.unsupported.feature.restore.method.type"));
                    }
                }
            }

        }

    }

    /**
     * Only the VSS_WRE_IF_REPLACE_FAILS involvement is restricted, and it is accepted only with
     * VSS_RME_RESTORE_AT_REBOOT. For example, VSS_RME_RESTORE_IF_CAN_REPLACE with that involvement
     * passes the type check but fails here, giving one warning.
     */
    private void unsupportedRestoreMethodModeCheck(final VssTreeWriterInstanceModel instanceModel,
            final VssWriterMetadataRestoreMethod restoreMethod) {
        final VssWriterRestoreInvolvementType type = restoreMethod.getWriterRestoreInvolvement();

        if (type == VssWriterRestoreInvolvementType.VSS_WRE_IF_REPLACE_FAILS) {
            if (restoreMethod.getMethod() != VssRestoreMethodType.VSS_RME_RESTORE_AT_REBOOT) {

                handleFeatureIssue(getIssueFor(instanceModel, "vss.unsupported.feature.restore.method.mode"));
            }
        }

    }

    /**
     * Every component rule is a backup check, so nothing on a component is checked when
     * backupChecks is off.
     */
    @Override
    public void visit(VssTreeComponentModel componentModel) {
        if (!backupChecks) {
            return;
        }
        // Component dependencies are reported only when fsrChecks is off; with it on they are let
        // through.
        if (!fsrChecks) {
            unsupportedDependencyCheck(componentModel);
        }
        // These three read the backup-side component, which may be absent; when it is, none of
        // them report anything.
        unsupportedPartialFileCheck(componentModel);
        unsupportedDirectedTargetCheck(componentModel);
        unsupportedAlternateLocationMappingCheck(componentModel);

        final VssWriterMetadataComponent metadata = componentModel.getMetadata();
        // The three descriptor groups are checked as one sequence in the order files, database
        // files, database log files, so their issues appear in that order.
        for (final VssWriterMetadataFileDescriptor fileDescription : Iterables.concat(
                getFileDescriptorList(metadata.getFileCount(), metadata::getFile),
                getFileDescriptorList(metadata.getDatabaseFileCount(), metadata::getDatabaseFile),
                getFileDescriptorList(metadata.getDatabaseLogFileCount(), metadata::getDatabaseLogFile))) {
            checkFileDescriptorsForUnsupportedFeatures(componentModel, fileDescription);
        }
    }

    /**
     * Copies descriptors 0 to descriptorCount-1 into a new list by calling the getter once per
     * index; a count of 3 calls it with 0, 1 and 2, and a count of 0 gives an empty list. Guava
     * rejects a negative count with IllegalArgumentException when sizing the list.
     */
    private Iterable<VssWriterMetadataFileDescriptor> getFileDescriptorList(int descriptorCount,
            IntFunction<VssWriterMetadataFileDescriptor> descriptorGetter) {
        final List<VssWriterMetadataFileDescriptor> descriptors = Lists.newArrayListWithCapacity(descriptorCount);
        for (int i = 0; i < descriptorCount; i++) {
            descriptors.add(descriptorGetter.apply(i));
        }
        return descriptors;
    }

    private void unsupportedDependencyCheck(final VssTreeComponentModel componentModel) {
        if (componentModel.getMetadata()
                .getDependencyCount() > 0) {
            handleFeatureIssue(getIssueFor(componentModel, "vss.unsupported.feature.component.dependencies"));
        }
    }

    private void unsupportedPartialFileCheck(final VssTreeComponentModel componentModel) {
        componentModel.getBackupComponent()
                .ifPresent(c -> {
                    if (c.getPartialFileCount() > 0) {
                        handleFeatureIssue(getIssueFor(componentModel, "vss.unsupported.feature.partial.files"));
                    }
                });
    }

    private void unsupportedDirectedTargetCheck(final VssTreeComponentModel componentModel) {
        componentModel.getBackupComponent()
                .ifPresent(c -> {
                    if (c.getDirectedTargetCount() > 0) {
                        handleFeatureIssue(getIssueFor(componentModel, "vss.unsupported.feature.directed.targets"));
                    }
                });
    }

    private void unsupportedAlternateLocationMappingCheck(final VssTreeComponentModel componentModel) {
        componentModel.getBackupComponent()
                .ifPresent(c -> {
                    if (c.getAlternateLocationMappingCount() > 0) {
                        handleFeatureIssue(getIssueFor(componentModel, "vss.unsupported.feature.alternate.mapping"));
                    }
                });
    }

    /**
     * The two overloads differ only in which tree node supplies the path shown in the message;
     * both run the alternate-location rule, then the network-path rule, for one descriptor.
     */
    private void checkFileDescriptorsForUnsupportedFeatures(final VssTreeComponentModel componentModel,
            final VssWriterMetadataFileDescriptor fileDescription) {
        unsupportedAlternateLocationCheck(componentModel, fileDescription);
        unsupportedNetworkPathCheck(componentModel, fileDescription);
    }

    private void checkFileDescriptorsForUnsupportedFeatures(final VssTreeWriterInstanceModel instanceModel,
            final VssWriterMetadataFileDescriptor fileDescription) {
        unsupportedAlternateLocationCheck(instanceModel, fileDescription);
        unsupportedNetworkPathCheck(instanceModel, fileDescription);
    }

    private void unsupportedNetworkPathCheck(final VssTreeComponentModel componentModel,
            final VssWriterMetadataFileDescriptor fileDescription) {
        handleNetworkPathCheck(fileDescription, componentModel.getPath());
    }

    private void unsupportedNetworkPathCheck(final VssTreeWriterInstanceModel instanceModel,
            final VssWriterMetadataFileDescriptor fileDescription) {
        handleNetworkPathCheck(fileDescription, instanceModel.getPath());
    }

    private void unsupportedAlternateLocationCheck(final VssTreeComponentModel componentModel,
            final VssWriterMetadataFileDescriptor fileDescription) {
        detectUnsupportedAlternateLocation(fileDescription, componentModel.getPath());
    }

    private void unsupportedAlternateLocationCheck(final VssTreeWriterInstanceModel instanceModel,
            final VssWriterMetadataFileDescriptor fileDescription) {
        detectUnsupportedAlternateLocation(fileDescription, instanceModel.getPath());
    }

    /**
     * The descriptor path is first turned into a tree path by the resolver. That resolved path is
     * what gets tested and shown as the first message argument, with the owning node's path as the
     * second.
     */
    private void handleNetworkPathCheck(final VssWriterMetadataFileDescriptor fileDescription, final TreePath vssPath) {
        final TreePath nodePath = pathResolver.resolve(fileDescription.getPath());

        if (NetworkPath.isNetworkPath(nodePath)) {
            handleFileIssue("vss.network.location.0.on.vss.component.1.is.not.supported", nodePath, vssPath);
        }
    }

    /**
     * Any alternate location is reported, whatever its value. The raw string reaches only the
     * debug log, while the warning names the resolved primary path of the descriptor. The path is
     * resolved only when an alternate location exists.
     */
    private void detectUnsupportedAlternateLocation(final VssWriterMetadataFileDescriptor fileDescription,
            final TreePath vssPath) {
        final Optional<String> alternateLocation = fileDescription.getAlternateLocation();
        alternateLocation.ifPresent(s -> {
            final TreePath nodePath = pathResolver.resolve(fileDescription.getPath());
            LOGGER.debug("Unsupported alternate location {}", s);
            handleFileIssue("vss.alternate.location.0.on.vss.component.1.is.not.supported", nodePath, vssPath);
        });
    }

    /**
     * The feature key is turned into localized text and embedded in a writer-level message built
     * from class id, writer name and instance id, so separate instances of one writer stay
     * distinguishable.
     */
    private Issue getIssueFor(final VssTreeWriterInstanceModel model, final String featureIssueKey) {
        return Issue.warning("vss.error.unsupported.feature.for.writer.0",
                new String[] { VssLogParam.builder(model.getClassId(), model.getMetadata()
                        .getName(), strRes.getString(featureIssueKey))
                        .withInstanceId(model.getInstanceId())
                        .toFormattedString(strRes) });
    }

    /**
     * Component form of the message: it identifies the component by its tree path and name instead
     * of by class and instance id.
     */
    private Issue getIssueFor(final VssTreeComponentModel model, final String featureIssueKey) {
        return Issue.warning("vss.error.unsupported.feature.for.component.0",
                new String[] { VssLogParam.builder(model.getPath(), model.getMetadata()
                        .getName(), strRes.getString(featureIssueKey))
                        .toFormattedString(strRes) });
    }

    /**
     * Logs before handing over, so the log entry exists even if the handler throws; in that case
     * the count is not increased.
     */
    private void handleFeatureIssue(final Issue issue) {
        issue.logIssue(strRes, LOGGER);
        issueHandler.handle(issue);
        issueCount++;
    }

    /**
     * Builds the issue straight from the message key, with both paths rendered using the platform
     * file separator, then logs, hands over and counts it just as feature issues are.
     */
    private void handleFileIssue(final String issueKey, final TreePath nodePath, final TreePath vssPath) {
        final Issue issue = Issue.warning(issueKey,
                new String[] { nodePath.getDisplayPath(File.separator), vssPath.getDisplayPath(File.separator) });
        issue.logIssue(strRes, LOGGER);
        issueHandler.handle(issue);
        issueCount++;
    }

}
