package com.jalvelio.common.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Formats a message with the component's logical path and name (e.g. an SQL instance and
 * database) for components of the given writers; other components get no message.
 */
public class BasicVssComponentIdMessageResolver implements VssComponentMessageResolver {
    private final StringResource strRes;
    private final VssComponentResolverSupport support;
    private final String messageKey;

    public BasicVssComponentIdMessageResolver(StringResource strRes, Set<UUID> writerClassIds, String messageKey) {
        this.strRes = strRes;
        this.support = new VssComponentResolverSupport(writerClassIds);
        this.messageKey = messageKey;
    }

    @Override
    public Optional<String> resolve(VssWriterComponentId componentId) {
        // Only the writer class id is compared, against a set that was copied at construction, so
        // later changes to the caller's set have no effect.
        if (!support.matches(componentId)) {
            return Optional.empty();
        }
        // For logical path "Host" and name "Db" this formats "Host\Db"; with no path, or an empty
        // one, it formats "Db".
        return Optional.of(strRes.format(messageKey, VssComponentResolverSupport.fullName(componentId)));
    }
}
