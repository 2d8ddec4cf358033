package com.talrotro.locations;

import java.nio.file.Path;

/**
 * The folder that installers and other downloaded files are saved to.
 */
public interface DownloadsLocation {

    /**
     * The value can change between calls when the data location moves.
     */
    Path getValue();
}
