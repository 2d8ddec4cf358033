package com.jalvelio.datapack.channel;

/**
 * This exception is thrown when an algorithm required for data integrity is not found or fails.
 */
@SuppressWarnings("serial")
class DataIntegrityAlgorithmException extends RuntimeException {
    DataIntegrityAlgorithmException(Throwable cause) {
        super(cause);
    }
}
