package com.jalvelio.common.vss;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Makes an error issue naming the component's caption for components of the given writers; other
 * components get no issue. The issue carries its key and argument, and is formatted where logged.
 */
public class BasicVssComponentIssueResolver implements VssComponentIssueResolver {
    private final VssComponentResolverSupport support;
    private final String messageKey;

    public BasicVssComponentIssueResolver(Set<UUID> writerClassIds, String messageKey) {
        this.support = new VssComponentResolverSupport(writerClassIds);
        this.messageKey = messageKey;
    }

    @Override
    public Optional<Issue> resolve(VssWriterComponentId componentId) {
        // Matching uses the writer class id only, as the other basic resolvers do.
        if (!support.matches(componentId)) {
            return Optional.empty();
        }
        // The key and the caption are kept unformatted, so no StringResource is needed here; this
        // resolver always makes an error, never a warning.
        return Optional.of(Issue.error(messageKey, VssComponentResolverSupport.caption(componentId)));
    }
}
