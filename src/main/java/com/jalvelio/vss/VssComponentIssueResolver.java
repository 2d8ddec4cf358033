/*
 * Looks up an optional issue for a writer component. empty() returns a resolver that reports no
 * issue for any component.
 */
package com.jalvelio.vss;

import com.jalvelio.common.issue.Issue;

import java.util.Optional;

public interface VssComponentIssueResolver {
    Optional<Issue> resolve(VssWriterComponentId componentId);

    static VssComponentIssueResolver empty() {
        return componentId -> Optional.empty();
    }
}
