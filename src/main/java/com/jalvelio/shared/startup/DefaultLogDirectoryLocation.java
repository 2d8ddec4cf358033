package com.jalvelio.shared.startup;

import java.io.File;

/**
 * Infers the default log directory used by an application.
 */
public interface DefaultLogDirectoryLocation {

    /**
     * The default log directory.
     * @return default log directory, not {@code null}
     */
    File getDefaultLogDir();

}
