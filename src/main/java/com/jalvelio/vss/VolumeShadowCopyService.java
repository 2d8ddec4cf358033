/*
 * A named client factory that also reports whether it is supported. DISABLED is named "disabled"
 * and reports unsupported. Each of its three factory methods returns a new DisabledVssClient,
 * ignoring the issue handler and the file name.
 */
package com.jalvelio.vss;

import com.jalvelio.common.issue.IssueHandler;

public interface VolumeShadowCopyService extends VssClientFactory {
    String getName();
    boolean isSupported();

    VolumeShadowCopyService DISABLED = new VolumeShadowCopyService() {
        @Override
        public String getName() {
            return "disabled";
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public VssClient createIssueIgnoringClient() {
            return new DisabledVssClient();
        }

        @Override
        public VssClient createClient(IssueHandler issueHandler) {
            return new DisabledVssClient();
        }

        @Override
        public VssClient createPersistingVssClient(IssueHandler issueHandler, String backupsetXmlFileName) {
            return new DisabledVssClient();
        }
    };
}
