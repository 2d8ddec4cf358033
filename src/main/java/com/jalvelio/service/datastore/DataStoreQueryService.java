/*
 * Runs scan-analysis queries against a data store agent and reports each result or failure to the
 * storage platform scan-analysis manager. The public entry points resolve the manager, the scan id
 * and the query list on the caller's thread, so setup errors reach the caller. The queries
 * themselves then run in a background CompletableFuture. There they are filtered by schema version
 * against the agent's supported range, reduced to one per query id, and run one at a time, and
 * each query's failure is caught and reported on its own.
 */
package com.jalvelio.service.datastore;

import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StoragePlatformScanAnalysisManager;
import com.jalvelio.dto.scan.ScanAnalysisQuery;
import com.jalvelio.service.cloud.StoragePlatformScanAnalysisManagerProvider;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.DataStoreAgentQueryService;
import com.jalvelio.service.insight.index.models.QueryResultModel;
import com.jalvelio.service.insight.index.models.SupportedVersionModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoreQueryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataStoreQueryService.class);

    private final DataStoreAgentQueryService dataStoreAgentQueryService;
    private final DataStoreService dataStoreService;
    private final StoragePlatformScanAnalysisManagerProvider storagePlatformScanAnalysisManagerProvider;
    private final ObjectMapper objectMapper;

    @Autowired
    public DataStoreQueryService(DataStoreAgentQueryService dataStoreAgentQueryService,
                                 DataStoreService dataStoreService,
                                 StoragePlatformScanAnalysisManagerProvider storagePlatformScanAnalysisManagerProvider,
                                 ObjectMapper objectMapper) {
        this.dataStoreAgentQueryService = dataStoreAgentQueryService;
        this.dataStoreService = dataStoreService;
        this.storagePlatformScanAnalysisManagerProvider = storagePlatformScanAnalysisManagerProvider;
        this.objectMapper = objectMapper;
    }

    /**
     * Starts the agent and runs the queries.
     * @param queries optional queries
     * @throws DataStoreNotEnabledException if the data store is not enabled
     * @throws DataStoreException if the data store fails
     * @throws DataStoreNoIndexException if there is no index
     * @throws BackupAccountRequiredException if the account does not have a backup account
     */
    public void executeQueries(ScanAnalysisQuery[] queries)
            throws DataStoreNotEnabledException, DataStoreException, DataStoreNoIndexException, BackupAccountRequiredException {

        // The agent must be started before the client is fetched, because getDataStoreAgentClient
        // fails with DataStoreException when no client exists yet; startup messages go to the info
        // log.
        dataStoreService.startDataStoreAgent(LOGGER::info);
        final DataStoreAgentClient dataStoreAgentClient = dataStoreService.getDataStoreAgentClient();
        // A null scan id makes the other overload ask the agent for the latest scan id.
        executeQueries(dataStoreAgentClient, queries, null);
    }

    /**
     * @param dataStoreAgentClient the client to use to connect to the agent
     * @param queries optional queries, if null will get from AS
     * @param scanId optional scanId, if null will be the latest one returned from the agent.
     * @throws DataStoreNotEnabledException if the data store is not enabled
     * @throws DataStoreException if the data store fails
     * @throws DataStoreNoIndexException if there is no index
     * @throws BackupAccountRequiredException if the account does not have a backup account
     */
    public void executeQueries(DataStoreAgentClient dataStoreAgentClient, @Nullable ScanAnalysisQuery[] queries, @Nullable Long scanId)
            throws DataStoreNotEnabledException, DataStoreException, DataStoreNoIndexException, BackupAccountRequiredException {

        // The manager is fetched once and handed to the background task, so every query in this
        // run reports to the same manager instance.
        StoragePlatformScanAnalysisManager spScanAnalysisManager = storagePlatformScanAnalysisManagerProvider.get();
        // A given scanId is read as epoch milliseconds and formatted by BackupDate (for example, 0
        // becomes the epoch instant). Otherwise the agent is asked for the latest scan id, which
        // may throw DataStoreNoIndexException. Either way the string is later passed to the agent
        // and the manager as the scan id.
        String scanDate = (scanId != null) ? new BackupDate(Instant.ofEpochMilli(scanId)).asString() : getLatestScanId(dataStoreAgentClient);
        final ScanAnalysisQuery[] scanAnalysisQueries = (queries != null) ? queries : getQueriesFromAS();

        // runAsync without an executor runs on the common ForkJoinPool. The returned future is not
        // kept, so this method returns before any query runs and the caller cannot wait on the
        // outcome.
        CompletableFuture.runAsync(() -> runQueries(scanAnalysisQueries, dataStoreAgentClient, spScanAnalysisManager, scanDate));
    }

    /**
     * An empty Optional from the agent becomes DataStoreNoIndexException. A query failure is
     * rethrown as DataStoreException with the original's message and cause, but the query
     * exception itself is not chained.
     */
    private String getLatestScanId(DataStoreAgentClient dataStoreAgentClient) throws DataStoreException, DataStoreNoIndexException, BackupAccountRequiredException {
        try {
            StoragePlatformScanAnalysisManager spScanAnalysisManager = storagePlatformScanAnalysisManagerProvider.get();
            Optional<String> scanId = dataStoreAgentQueryService.latestScanId(dataStoreAgentClient, spScanAnalysisManager.accountId());
            return scanId.orElseThrow(DataStoreNoIndexException::new);
        }
        catch (DataStoreAgentQueryService.DataStoreQueryException ex) {
            throw new DataStoreException(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Retrieval failures are wrapped the same way, keeping only the message and the cause of the
     * original exception.
     */
    private ScanAnalysisQuery[] getQueriesFromAS() throws BackupAccountRequiredException, DataStoreException {
        try {
            return storagePlatformScanAnalysisManagerProvider.get().retrieveQueries();
        } catch (IOException | StoragePlatformException e) {
            throw new DataStoreException(e.getMessage(), e.getCause());
        }
    }

    private void runQueries(
            ScanAnalysisQuery[] queries,
            DataStoreAgentClient dataStoreAgentClient,
            StoragePlatformScanAnalysisManager spScanAnalysisManager,
            String scanId) {
        // The supported range is read once per run and applied to every query.
        SupportedVersionModel versions = getDataStoreSupportedVersions(dataStoreAgentClient);

        // per query id, keep the one with the highest schema version
        Map<String, Object> distinctQueries = Stream.of(queries)
            .filter(query -> versionSupported(getSchemaVersion(query.getContent()), versions))
            .collect(Collectors.toMap(
                ScanAnalysisQuery::getId, ScanAnalysisQuery::getContent,
                (oldQ, newQ) -> {
                // For duplicate ids, the higher schema version wins, and on a tie the later query
                // in the array wins. Example: id "a" at versions 2 then 3 keeps 3; two copies at
                // version 2 keep the second.
                int oldSchemaVersion = getSchemaVersion(oldQ);
                int newSchemaVersion = getSchemaVersion(newQ);
                if (oldSchemaVersion > newSchemaVersion) return oldQ;
                else return newQ;
            }));

        // toMap gives no ordering guarantee, so queries may not run in array order.
        distinctQueries.forEach(
                (id, body) -> runQuery(dataStoreAgentClient, spScanAnalysisManager, scanId, id, body)
        );
    }

    /**
     * Both bounds are inclusive: with min 1 and max 3, versions 1 to 3 pass and 4 is skipped.
     */
    private boolean versionSupported(int version, SupportedVersionModel versions) {
        return (version <= versions.getMax()) && (version >= versions.getMin());
    }

    private SupportedVersionModel getDataStoreSupportedVersions(DataStoreAgentClient dataStoreAgentClient) {
        try {
            return dataStoreAgentQueryService.supportedVersions(dataStoreAgentClient);
        } catch (DataStoreAgentQueryService.DataStoreQueryException e) {
            LOGGER.error(e.getMessage(), e);
            // If the agent cannot report its range, falling back to 0..Integer.MAX_VALUE lets
            // every query through instead of dropping them all.
            return new SupportedVersionModel(0, Integer.MAX_VALUE);
        }
    }

    private int getSchemaVersion(Object queryBody) {
        try {
            // A missing key yields 1. A body that is not a Map, a non-Integer value (for example a
            // Long) or a null value throws during the cast or the unboxing, and the catch below
            // also yields 1.
            return (int)((Map<String, Object>)queryBody).getOrDefault("schemaVersion", 1);
        } catch (Exception ex) { //potential cast exception
            LOGGER.debug("Could not determine schemaVersion", ex);
            return 1;
        }
    }

    private void runQuery(DataStoreAgentClient dataStoreAgentClient,
                          StoragePlatformScanAnalysisManager spScanAnalysisManager,
                          String scanId, String queryId, Object content) {
        try {
            // The agent is started before each query. If it is not enabled or fails to start, the
            // exception is caught below and that query is reported as failed.
            dataStoreService.startDataStoreAgent(LOGGER::debug);
            Instant startTime = Instant.now();

            QueryResultModel results = dataStoreAgentQueryService.query(content, dataStoreAgentClient, spScanAnalysisManager.accountId(), scanId);

            // Subtracts whole epoch seconds, so a query running from 10.9s to 11.1s counts as 1,
            // and one that starts and ends within the same second counts as 0.
            Long durationInSeconds = (Instant.now().getEpochSecond()) - startTime.getEpochSecond();
            // Only the results part of the model is serialized; a serialization error falls into
            // the catch and fails the query.
            String resultValue = objectMapper.writeValueAsString(results.getResults());
            spScanAnalysisManager.submitQueryResults(scanId, queryId, resultValue, durationInSeconds);
        } catch (Exception ex) {
            String message = ex.getMessage();
            LOGGER.error(message, ex);
            // Note the argument order (queryId, scanId), which is the reverse of
            // submitQueryResults. The duration is always reported as 0, and the message is null
            // when the exception has none.
            spScanAnalysisManager.failQuery(queryId, scanId, message, 0L);
        }
    }
}
