package com.jalvelio.vsstypes;

/**
 * A VSS api call that failed because another snapshot set is in progress; the call may succeed
 * when repeated later.
 */
public class VssRetryException extends VssException {

    /**
     * Being a VssException, it is also caught by any handler of VssException that does not test
     * for it first.
     */
    public VssRetryException(final String message) {
        super(message);
    }
}
