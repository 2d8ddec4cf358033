/*
 * Implements DataStoreService by delegating to the agent service and the agent manager and turning
 * their outcomes into this package's exceptions. Starting checks the enabled flag first, so a
 * disabled store throws DataStoreNotEnabledException without any start attempt. An IOException
 * during start becomes DataStoreException with a message looked up from StringResource. The client
 * lookup reads the manager's Optional, so it only succeeds after the agent has been started.
 */
package com.jalvelio.service.datastore;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.DataStoreAgentManager;
import com.jalvelio.service.insight.index.DataStoreAgentService;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoreServiceImpl implements DataStoreService {

    private final DataStoreAgentService dataStoreAgentService;
    private final DataStoreAgentManager dataStoreAgentManager;
    private final StringResource strRes;

    @Autowired
    public DataStoreServiceImpl(DataStoreAgentService dataStoreAgentService,
                                DataStoreAgentManager dataStoreAgentManager,
                                StringResource strRes) {
        this.dataStoreAgentService = dataStoreAgentService;
        this.dataStoreAgentManager = dataStoreAgentManager;
        this.strRes = strRes;
    }

    @Override
    public void startDataStoreAgent(Consumer<String> startUpLogger) {
        // The check runs on every call, and DataStoreQueryService calls this before each query.
        if (!dataStoreAgentService.isEnabled()) {
            throw new DataStoreNotEnabledException();
        }
        try {
            dataStoreAgentService.startDataStoreAgent(startUpLogger);
        } catch (IOException e) {
            // The IOException is kept as the cause, so the stack trace still shows the underlying
            // I/O failure.
            throw new DataStoreException(
                    strRes.getString("datastore.agent.start.failed"), e);
        }
    }

    @Override
    public DataStoreAgentClient getDataStoreAgentClient() {
        Optional<DataStoreAgentClient> dataStoreAgentClient = dataStoreAgentManager.getDataStoreAgentClient();
        // An empty Optional means no agent client is available, which is reported as
        // DataStoreException instead of returning null.
        if (dataStoreAgentClient.isPresent())
            return dataStoreAgentClient.get();
        else
            throw new DataStoreException(strRes.getString("datastore.agent.not.found"));
    }
}
