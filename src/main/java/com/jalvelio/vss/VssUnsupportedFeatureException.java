package com.jalvelio.vss;

import com.jalvelio.vsstypes.GeneralVssException;

/**
 * Exception class that indicates that some feature is not supported for the VSS implementation.
 * */
public class VssUnsupportedFeatureException extends GeneralVssException {

    /**
     * Thrown when the VSS implementation cannot perform the requested feature.
     */
    public VssUnsupportedFeatureException(String message) {
        super(message);
    }

}
