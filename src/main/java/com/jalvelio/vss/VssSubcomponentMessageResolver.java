package com.jalvelio.vss;

import java.util.Optional;

/**
 * An instance of this interface is responsible for determination the proper message which 
 * should be associated with selection status of the specified subcomponent if its selection status 
 * differs from component one.
 * */
public interface VssSubcomponentMessageResolver {

    /**
     * Returns the message for a subcomponent whose selection status differs from its component;
     * empty means no message.
     */
    Optional<String> resolve(VssWriterComponentId subcomponentId, VssWriterComponentId component);

    /**
     * Resolver that never produces a message, for callers that need no subcomponent messages.
     */
    static VssSubcomponentMessageResolver empty() {
        return (subcomponentId, componentId) -> Optional.empty();
    }

}
