package com.jalvelio.shared.app;

import java.io.File;

/**
 * Gets information about the layout of the application on disk.
 */
public abstract class AppLayout {
    /**
     * Cached application install path.  This is lazily initialized.
     */
    private static String installPath;

    /**
     * Gets the root A5 application installation directory.
     * @return path to the default installation path for A5 (This is almost always where the main service and gui
     * jar files reside)
     */
    public static synchronized String getInstallPath() {
        // Resolved once from the working directory at first call, so a later change to "user.dir"
        // has no effect on the cached path.
        if (installPath == null) {
            installPath = new File(System.getProperty("user.dir")).getAbsolutePath();
        }
        return installPath;
    }

    /**
     * The lib directory sits directly under the install path, where both jar paths below are
     * built.
     */
    private static String getLibPath() {
        return getInstallPath() + File.separatorChar + "lib";
    }

    /**
     * Get path of service jar file.
     *
     * @return path of service jar file
     */
    public static String getServiceJarPath() {
        // The jar name is fixed; a renamed service jar is not found by this path.
        return getLibPath() + File.separatorChar + "a5service.jar";
    }

    /**
     * Get path of GUI jar file.
     *
     * @return path of GUI jar file
     */
    public static String getGuiJarPath() {
        return getLibPath() + File.separatorChar + "a5gui.jar";
    }
}
