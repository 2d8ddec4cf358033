/*
 * Creates VssClients that ignore issues, report them to a handler, or also take a backup set XML
 * file name.
 */
package com.jalvelio.vss;

import com.jalvelio.common.issue.IssueHandler;

public interface VssClientFactory {
    VssClient createIssueIgnoringClient();
    VssClient createClient(IssueHandler issueHandler);
    VssClient createPersistingVssClient(IssueHandler issueHandler, String backupsetXmlFileName);
}
