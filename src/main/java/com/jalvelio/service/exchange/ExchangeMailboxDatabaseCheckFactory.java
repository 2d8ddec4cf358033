/*
 * Builds one VssComponentCheck for each component explicitly included for backup in a VSS tree
 * model, keyed by component id. For each component it finds the child "File" component, which must
 * hold exactly one file descriptor, and resolves that descriptor's path plus file spec into the
 * database path. It also finds the child "Logs" component, which must hold exactly two file
 * descriptors; the first one gives the log directory and a three-character log base name. These
 * values, the component caption and a new checker from the checker service go into an
 * ExchangeVssComponentCheck. A failed Preconditions check throws IllegalStateException and aborts
 * the whole create call.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerService;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExchangeMailboxDatabaseCheckFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeMailboxDatabaseCheckFactory.class);

    private final ExchangeDatabaseCheckerService databaseCheckerService;
    private final VssPathResolver vssPathResolver;
    private final StringResource strRes;
    private final IssueHandler issueHandler;

    ExchangeMailboxDatabaseCheckFactory(ExchangeDatabaseCheckerService databaseCheckerService,
            VssPathResolver vssPathResolver, StringResource strRes, IssueHandler issueHandler) {
        this.databaseCheckerService = databaseCheckerService;
        this.vssPathResolver = vssPathResolver;
        this.strRes = strRes;
        this.issueHandler = issueHandler;
    }

    /**
     * @return map of {@link VssComponentCheck} indexed by the final {@link VssWriterComponentId}
     */
    @SuppressWarnings("nls")
    public Map<VssWriterComponentId, VssComponentCheck> create(VssTreeModel vssTreeModel) {
        // Guava's ImmutableMap builder throws IllegalArgumentException on build if the same id is
        // put twice.
        ImmutableMap.Builder<VssWriterComponentId, VssComponentCheck> builder = ImmutableMap.builder();
        for (VssWriterComponentId componentId : vssTreeModel.getExplicitlyIncludedComponentsForBackup()) {
            VssTreeComponentModel componentModel = vssTreeModel.getComponentById(componentId);
            // Any component that lacks the expected structure throws here, so no partial map is
            // returned.
            builder.put(componentId, createWriterCheckService(componentModel));
        }
        return builder.build();
    }

    @SuppressWarnings("nls")
    VssComponentCheck createWriterCheckService(VssTreeComponentModel componentModel) {
        TreePath mailboxDatabasePath = getMailboxDatabasePath(componentModel);
        Pair<TreePath, String> logPathAndBaseName = getLogPathAndBaseName(componentModel);
        LOGGER.debug("logPath '{}' and base '{}'", logPathAndBaseName.getLeft(), logPathAndBaseName.getRight());
        // The component metadata must carry a caption, because get() fails on an absent value.
        String mailboxDatabaseCaption = componentModel.getMetadata().getCaption().get();
        return createExchangeWriterCheckService(mailboxDatabaseCaption, mailboxDatabasePath,
                logPathAndBaseName.getLeft(), logPathAndBaseName.getRight());
    }

    @SuppressWarnings({
            "nls", "boxing"
    })
    private Pair<TreePath, String> getLogPathAndBaseName(VssTreeComponentModel componentModel) {
        // The log component is looked up at the component's own path with "Logs" appended.
        Optional<VssTreeComponentModel> logComponent = componentModel.findByPath(componentModel.getPath().append("Logs"));
        Preconditions.checkState(logComponent.isPresent(), "Expected log component to be present");
        VssWriterMetadataComponent metadata = logComponent.get().getMetadata();
        // Exactly two specifications are required, but only the first one is used below.
        Preconditions.checkState(metadata.getFileCount() == 2, "Expected log component to have 2 file specifications");

        VssWriterMetadataFileDescriptor logFile = metadata.getFile(0);
        TreePath logPath = resolveNodePath(logFile);
        // Takes the first three characters of the spec, so "ABC*.log" gives "ABC". A spec shorter
        // than three characters throws StringIndexOutOfBoundsException.
        String logBaseName = logFile.getFileSpec().substring(0, 3);
        return Pair.of(logPath, logBaseName);
    }

    @SuppressWarnings("nls")
    private TreePath getMailboxDatabasePath(VssTreeComponentModel componentModel) {
        Optional<VssTreeComponentModel> fileComponent = componentModel.findByPath(componentModel.getPath().append("File"));
        Preconditions.checkState(fileComponent.isPresent(), "Expected database component to be present");
        VssWriterMetadataComponent metadata = fileComponent.get().getMetadata();
        Preconditions.checkState(metadata.getFileCount() == 1, "Expected database component to contain 1 database");
        VssWriterMetadataFileDescriptor databaseFile = metadata.getFile(0);
        // The descriptor's path resolves to the directory node, and the file spec is appended as
        // the file name, giving for example the directory followed by "db.edb".
        return resolveNodePath(databaseFile).append(databaseFile.getFileSpec());
    }

    @SuppressWarnings("nls")
    private TreePath resolveNodePath(VssWriterMetadataFileDescriptor fileDescriptor) {
        // Translates the descriptor's VSS path into a tree path; the log line that follows only
        // records the translation.
        TreePath nodePath = this.vssPathResolver.resolve(fileDescriptor.getPath());
        LOGGER.debug("Translating file descriptor; node='{}', fileSpec='{}', recursive='{}'", nodePath, fileDescriptor.getFileSpec(),
                fileDescriptor.isRecursive());
        return nodePath;
    }

    private ExchangeVssComponentCheck createExchangeWriterCheckService(String mailboxDatabaseCaption, TreePath databasePath,
            TreePath logPath, String logBaseName) {
        // The display name is the last element of the database path. Each check gets its own
        // checker instance from the service.
        return new ExchangeVssComponentCheck(mailboxDatabaseCaption, databasePath.getName(), databasePath,
                this.databaseCheckerService.createChecker(), logPath, logBaseName, this.strRes, this.issueHandler);
    }

}
