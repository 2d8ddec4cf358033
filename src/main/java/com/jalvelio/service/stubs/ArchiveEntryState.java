/*
 * Ties each archive entry state to one index entry state, so archive states can be written to and
 * read from the index's state field in both directions.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.index.IndexEntryState;

enum ArchiveEntryState
{

    /**
     * Each constant is paired with a distinct index state. valueOf below must list the same pairs,
     * so a new constant also needs a new case there.
     */
    OLD_STUB(IndexEntryState.UNCHANGED),
    OLD_STUB_SCAN_ERROR(IndexEntryState.UNCHANGED_SCAN_ERROR),
    PARTIAL_STUB(IndexEntryState.META),
    NEW_STUB(IndexEntryState.CHANGED),
    NOT_IN_SELECTION(IndexEntryState.CHANGED_META_ERROR),
    NOT_IN_BACKUP(IndexEntryState.ADDED_PROCESS_ERROR),
    MODIFIED_STUB(IndexEntryState.CHANGED_PROCESS_ERROR),
    ACCOUNT_MISMATCH(IndexEntryState.SERVER_ERROR);

    private final IndexEntryState state;

    ArchiveEntryState(IndexEntryState state)
    {
        this.state = state;
    }

    IndexEntryState indexEntryState()
    {
        return state;
    }

    /**
     * Reverses indexEntryState by switching on the index state. An index state outside the eight
     * pairs throws IllegalStateException, and a null argument fails with NullPointerException at
     * the switch.
     */
    static ArchiveEntryState valueOf(IndexEntryState state)
    {
        switch(state)
        {
            case UNCHANGED: return OLD_STUB;
            case UNCHANGED_SCAN_ERROR: return OLD_STUB_SCAN_ERROR;
            case META: return PARTIAL_STUB;
            case CHANGED: return NEW_STUB;
            case CHANGED_META_ERROR: return NOT_IN_SELECTION;
            case ADDED_PROCESS_ERROR: return NOT_IN_BACKUP;
            case CHANGED_PROCESS_ERROR: return MODIFIED_STUB;
            case SERVER_ERROR: return ACCOUNT_MISMATCH;
            default: throw new IllegalStateException("unexpected entry state: " + state);
        }
    }

}
