package com.jalvelio.layout;

import com.jalvelio.common.GeneralDataFormatException;

/**
 * Thrown when a mount table holds a mount type byte other than those of MountType.
 */
public class InvalidMountTypeException extends GeneralDataFormatException {

    public InvalidMountTypeException(byte type) {
        // The byte is printed signed: 0xFF shows as -1.
        super("invalid mount type: " + type);
    }
}
