package com.jalvelio.common.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * Asks the feature resolvers in order; when none knows the component, formats a general message
 * with the component's caption.
 */
public class DefaultVssComponentMessageResolver implements VssComponentMessageResolver {
    private final StringResource strRes;
    private final List<VssComponentMessageResolver> resolvers;
    private final String defaultMessageKey;

    /**
     * defaultMessageKey must take exactly one argument, the component caption.
     */
    public DefaultVssComponentMessageResolver(StringResource strRes, List<VssComponentMessageResolver> resolvers,
                                              String defaultMessageKey) {
        this.strRes = strRes;
        // The list is copied, so the resolvers and their order are fixed here; null elements are
        // rejected.
        this.resolvers = ImmutableList.copyOf(resolvers);
        this.defaultMessageKey = defaultMessageKey;
    }

    /**
     * Each factory differs only in the default key; the feature resolvers are asked first in every
     * case.
     */
    public static DefaultVssComponentMessageResolver backupComponentAdded(StringResource strRes,
                                                                          List<VssComponentMessageResolver> resolvers) {
        return new DefaultVssComponentMessageResolver(strRes, resolvers, "vss.component.0.backup.added");
    }

    public static DefaultVssComponentMessageResolver backupComponentSucceeded(StringResource strRes,
                                                                              List<VssComponentMessageResolver> resolvers) {
        return new DefaultVssComponentMessageResolver(strRes, resolvers, "vss.component.0.backup.succeeded");
    }

    public static DefaultVssComponentMessageResolver restoreComponentAdded(StringResource strRes,
                                                                           List<VssComponentMessageResolver> resolvers) {
        return new DefaultVssComponentMessageResolver(strRes, resolvers, "vss.component.0.restore.added");
    }

    public static DefaultVssComponentMessageResolver restoreComponentSucceeded(StringResource strRes,
                                                                               List<VssComponentMessageResolver> resolvers) {
        return new DefaultVssComponentMessageResolver(strRes, resolvers, "vss.component.0.restore.succeeded");
    }

    @Override
    public Optional<String> resolve(VssWriterComponentId componentId) {
        // The first resolver that returns a message wins, so earlier entries take precedence over
        // later ones.
        for (VssComponentMessageResolver resolver : resolvers) {
            Optional<String> message = resolver.resolve(componentId);
            if (message.isPresent()) {
                return message;
            }
        }
        // The result is always present, even for components that no feature knows.
        return Optional.of(strRes.format(defaultMessageKey, VssComponentResolverSupport.caption(componentId)));
    }
}
