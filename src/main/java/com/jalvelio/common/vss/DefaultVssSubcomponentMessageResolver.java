package com.jalvelio.common.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * Asks the feature resolvers in order; when none knows the subcomponent, formats a general message
 * with the subcomponent's and its component's captions.
 */
public class DefaultVssSubcomponentMessageResolver implements VssSubcomponentMessageResolver {
    private final StringResource strRes;
    private final List<VssSubcomponentMessageResolver> resolvers;
    private final String defaultMessageKey;

    public DefaultVssSubcomponentMessageResolver(StringResource strRes, List<VssSubcomponentMessageResolver> resolvers,
                                                 String defaultMessageKey) {
        this.strRes = strRes;
        // The list is copied, so the resolvers and their order are fixed at construction.
        this.resolvers = ImmutableList.copyOf(resolvers);
        this.defaultMessageKey = defaultMessageKey;
    }

    public static DefaultVssSubcomponentMessageResolver restoreSubcomponentAdded(StringResource strRes,
                                                                                 List<VssSubcomponentMessageResolver> resolvers) {
        return new DefaultVssSubcomponentMessageResolver(strRes, resolvers, "vss.subcomponent.0.of.1.restore.added");
    }

    @Override
    public Optional<String> resolve(VssWriterComponentId subcomponentId, VssWriterComponentId component) {
        // The parent component is passed on unchanged, so feature resolvers may use it, and the
        // first message found wins.
        for (VssSubcomponentMessageResolver resolver : resolvers) {
            Optional<String> message = resolver.resolve(subcomponentId, component);
            if (message.isPresent()) {
                return message;
            }
        }
        // The default key takes two arguments, in this order: the subcomponent caption, then the
        // component caption.
        return Optional.of(strRes.format(defaultMessageKey,
                VssComponentResolverSupport.caption(subcomponentId),
                VssComponentResolverSupport.caption(component)));
    }
}
