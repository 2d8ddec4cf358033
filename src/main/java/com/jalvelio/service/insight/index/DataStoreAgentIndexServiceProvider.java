/*
 * Creates a DataStoreAgentIndexService bound to one agent client and one telemetry session.
 */
package com.jalvelio.service.insight.index;

import com.talrotro.telemetry.TelemetrySession;

public interface DataStoreAgentIndexServiceProvider {
  DataStoreAgentIndexService get(DataStoreAgentClient client, TelemetrySession session);
}
