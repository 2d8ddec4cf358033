/*
 * Adds no logic of its own. Each method forwards its arguments to the VolumeShadowCopyService
 * given at construction, so the kind of client returned depends wholly on that service. For
 * example, DISABLED yields a new DisabledVssClient each time.
 */
package com.jalvelio.vss;

import com.jalvelio.common.issue.IssueHandler;

public class VssClientFactoryImpl implements VssClientFactory {
    private final VolumeShadowCopyService volumeShadowCopyService;

    public VssClientFactoryImpl(VolumeShadowCopyService volumeShadowCopyService) {
        this.volumeShadowCopyService = volumeShadowCopyService;
    }

    @Override
    public VssClient createIssueIgnoringClient() {
        return volumeShadowCopyService.createIssueIgnoringClient();
    }

    @Override
    public VssClient createClient(IssueHandler issueHandler) {
        return volumeShadowCopyService.createClient(issueHandler);
    }

    @Override
    public VssClient createPersistingVssClient(IssueHandler issueHandler, String backupsetXmlFileName) {
        return volumeShadowCopyService.createPersistingVssClient(issueHandler, backupsetXmlFileName);
    }
}
