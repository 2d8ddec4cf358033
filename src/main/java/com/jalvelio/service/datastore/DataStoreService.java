package com.jalvelio.service.datastore;

import com.jalvelio.service.insight.index.DataStoreAgentClient;

import java.util.function.Consumer;

/**
 * Starts the data store agent and hands out its client.
 */
public interface DataStoreService {

    /**
     * Starts the datastore agent
     * @throws DataStoreNotEnabledException if the data store is not enabled
     * @throws DataStoreException if the data store fails
     */
    void startDataStoreAgent(Consumer<String> startUpLogger);

    /**
     * has to be called after the data store agent is started
     * @return the agent client
     */
    DataStoreAgentClient getDataStoreAgentClient();
}
