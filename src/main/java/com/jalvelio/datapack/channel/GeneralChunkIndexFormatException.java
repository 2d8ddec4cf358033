/*
 * Base data-format error for chunk index problems, extended by the index magic and version
 * exceptions.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.common.GeneralDataFormatException;

public class GeneralChunkIndexFormatException extends GeneralDataFormatException {

    public GeneralChunkIndexFormatException(final String message) {
        super(message);
    }

}
