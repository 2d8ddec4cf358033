package com.talrotro.agent.driver;

import com.google.common.base.Preconditions;

/**
 * Creates {@link AgentDriver}s bound to the agent's native driver library in the folder given
 * here. The library's exports are assumed (see {@link AgentDriverLibrary}); it is loaded on the
 * first query, so a missing library shows as an {@link AgentDriverException} of that query.
 */
public class AgentDriverFactory {

    private final String libraryPath;

    /**
     * @param libraryPath the folder that holds the driver library
     */
    public AgentDriverFactory(String libraryPath) {
        this.libraryPath = Preconditions.checkNotNull(libraryPath, "libraryPath");
    }

    /**
     * Each call returns a new driver. Nothing is loaded here; loading happens on the first query.
     */
    public AgentDriver create() {
        return new AgentDriver(libraryPath);
    }
}
