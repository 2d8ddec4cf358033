/*
 * Holds fixed VSS writer IDs used by the full-system backup selections and by
 * DedupSelectionEditor.
 */
package com.jalvelio.service.fsr.windows;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;

public class FsrWriterInfo {

    /**
     * Parsed once when the class is initialized; a malformed literal would make class
     * initialization fail.
     */
    private static final UUID PERFORMANCE_ID = UUID.fromString("462501a9-0bad-a1de-d29d-f335e7697882");
    private static final UUID TASK_SCHEDULER_ID = UUID.fromString("4eeed73a-d61d-61c8-2471-6b78f9f6dd8c");
    private static final UUID METADATA_ID = UUID.fromString("4d39e2e4-75df-b225-06df-5df6afffc99a");
    private static final UUID ASR_ID = UUID.fromString("442611fe-be00-0cbe-c45f-35a61a53589c");

    private static final UUID DEDUP_WRITER_ID = UUID.fromString("470e6046-41db-4dbf-701b-fb1d08d5d58a");

    public static UUID getAsrWriterID() {
        return ASR_ID;
    }

    public static UUID getDedupWriterID(){
        return DEDUP_WRITER_ID;
    }

    /**
     * Returns a Guava ImmutableList of three IDs, so callers cannot change it; the ASR and dedup
     * IDs are not in it.
     */
    public static List<UUID> getWriterIDsToExclude() {
        return ImmutableList.of(PERFORMANCE_ID,
                TASK_SCHEDULER_ID,
                METADATA_ID);
    }
}
