package com.jalvelio.common.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Formats a message with the subcomponent's caption for subcomponents of the given writers; other
 * subcomponents get no message.
 */
public class BasicVssSubcomponentCaptionMessageResolver implements VssSubcomponentMessageResolver {
    private final StringResource strRes;
    private final VssComponentResolverSupport support;
    private final String messageKey;

    public BasicVssSubcomponentCaptionMessageResolver(StringResource strRes, Set<UUID> writerClassIds, String messageKey) {
        this.strRes = strRes;
        this.support = new VssComponentResolverSupport(writerClassIds);
        this.messageKey = messageKey;
    }

    @Override
    public Optional<String> resolve(VssWriterComponentId subcomponentId, VssWriterComponentId component) {
        // Only the subcomponent's writer is matched; the parent component is neither checked nor
        // put into the message.
        if (!support.matches(subcomponentId)) {
            return Optional.empty();
        }
        // The key gets a single argument, the subcomponent caption, unlike the default
        // subcomponent key, which takes two.
        return Optional.of(strRes.format(messageKey, VssComponentResolverSupport.caption(subcomponentId)));
    }
}
