package com.jalvelio.index;

/**
 * The error states are ranked by changeTo; the declaration order is not that ranking.
 */
public enum IndexEntryState
{
    UNCHANGED,

    META,

    ADDED,

    CHANGED,

    ADDED_SCAN_ERROR,

    UNCHANGED_SCAN_ERROR,

    UNCHANGED_META_ERROR,

    ADDED_META_ERROR,

    CHANGED_META_ERROR,

    ADDED_PROCESS_ERROR,

    CHANGED_PROCESS_ERROR,

    SERVER_ERROR;

    /**
     * Returns the given state, unless it is an error state and this state is an error of
     * higher or equal severity (server error, then process error, then meta error, then scan error).
     */
    public IndexEntryState changeTo(final IndexEntryState state)
    {
        // A process error replaces anything except a server error.
        if(state == ADDED_PROCESS_ERROR || state == CHANGED_PROCESS_ERROR)
        {
            if(this == SERVER_ERROR)
                return this;
        }
        else if(state == UNCHANGED_META_ERROR || state == ADDED_META_ERROR || state == CHANGED_META_ERROR)
        {
            // A meta error does not replace a process error or a server error.
            if(this == ADDED_PROCESS_ERROR || this == CHANGED_PROCESS_ERROR)
                return this;

            if(this == SERVER_ERROR)
                return this;
        }
        else if(state == ADDED_SCAN_ERROR || state == UNCHANGED_SCAN_ERROR)
        {
            // A scan error is the lowest error and gives way to any process, meta or server error.
            if(this == ADDED_PROCESS_ERROR || this == CHANGED_PROCESS_ERROR)
                return this;

            if(this == SERVER_ERROR)
                return this;

            if((this == UNCHANGED_META_ERROR || this == ADDED_META_ERROR || this == CHANGED_META_ERROR))
                return this;
        }

        // Non-error states are always accepted, so a new UNCHANGED also clears an earlier error.
        return state;
    }
}
