/*
 * Base data-format error for chunk problems; several chunk exceptions extend it, passing just a
 * message.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.common.GeneralDataFormatException;

public class GeneralChunkFormatException extends GeneralDataFormatException {

    public GeneralChunkFormatException(final String message) {
        super(message);
    }

}
