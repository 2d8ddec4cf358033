package com.jalvelio.common.vss;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Asks the feature resolvers in order; when none knows the component, makes a general issue naming
 * the component's caption.
 */
public class DefaultVssComponentIssueResolver implements VssComponentIssueResolver {
    private final List<VssComponentIssueResolver> resolvers;
    private final Function<VssWriterComponentId, Issue> defaultIssue;

    public DefaultVssComponentIssueResolver(List<VssComponentIssueResolver> resolvers,
                                            Function<VssWriterComponentId, Issue> defaultIssue) {
        // The list is copied, so later changes to the caller's list do not change which resolvers
        // are asked or in what order; ImmutableList.copyOf rejects null elements.
        this.resolvers = ImmutableList.copyOf(resolvers);
        this.defaultIssue = defaultIssue;
    }

    /**
     * A component whose backup failed is an error.
     */
    public static DefaultVssComponentIssueResolver backupFailed(List<VssComponentIssueResolver> resolvers) {
        // Each default key takes the component caption as its only argument.
        return new DefaultVssComponentIssueResolver(resolvers,
                componentId -> Issue.error("vss.component.0.backup.failed", VssComponentResolverSupport.caption(componentId)));
    }

    /**
     * A component whose restore failed is an error.
     */
    public static DefaultVssComponentIssueResolver restoreFailed(List<VssComponentIssueResolver> resolvers) {
        return new DefaultVssComponentIssueResolver(resolvers,
                componentId -> Issue.error("vss.component.0.restore.failed", VssComponentResolverSupport.caption(componentId)));
    }

    /**
     * A selected component that was not restored at all is a warning.
     */
    public static DefaultVssComponentIssueResolver restoreNone(List<VssComponentIssueResolver> resolvers) {
        return new DefaultVssComponentIssueResolver(resolvers,
                componentId -> Issue.warning("vss.component.0.restore.none", VssComponentResolverSupport.caption(componentId)));
    }

    @Override
    public Optional<Issue> resolve(VssWriterComponentId componentId) {
        // The first present answer wins, so list order decides precedence when two resolvers know
        // the same writer.
        for (VssComponentIssueResolver resolver : resolvers) {
            Optional<Issue> issue = resolver.resolve(componentId);
            if (issue.isPresent()) {
                return issue;
            }
        }
        // The result is never empty: a component that no feature resolver knows still gets the
        // default issue.
        return Optional.of(defaultIssue.apply(componentId));
    }
}
