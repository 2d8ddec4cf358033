/*
 * Decides per scan item whether it stays a stub; DISABLED keeps every item stubbed.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.scan.ScanItem;

interface RehydrateCandidateSelector {
    boolean shouldEntryRemainStubbed(ScanItem entry);

    RehydrateCandidateSelector DISABLED  = scanItem -> true;
}
