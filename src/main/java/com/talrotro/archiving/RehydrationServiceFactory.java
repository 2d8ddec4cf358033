/*
 * Contract for installing a rehydration service for one account on one storage server and
 * returning it.
 */
package com.talrotro.archiving;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.log.LogLineType;

public interface RehydrationServiceFactory {
    RehydrationService install(AccountCredentials credentials, String accountServer, StorageServer storageServer, LogLineType issueLogLineType);
}
