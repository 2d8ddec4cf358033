/*
 * Turns C-style char buffers into Strings, and chooses and loads a JNI library whose name is built
 * from a base name, a platform tag and an architecture suffix. Each load method builds a
 * LibraryLoader through the per-OS factory and calls load. load resolves the name from os.arch and
 * passes it to System.loadLibrary.
 */
package com.jalvelio.common;

import com.sun.jna.Platform;

import jakarta.annotation.Nullable;

import java.util.Optional;

public class NativeUtils {

    private NativeUtils() {
        // utility class
    }

    /**
     * Stops at the first '\0' or at the array end. {'a','b','\0','c'} gives "ab", an array with no
     * terminator is copied whole, and null gives null.
     */
    public static String convertNullTerminatedCharArrayToString(char[] chars) {
        if (chars == null) {
            return null;
        }
        int length;
        for (length = 0; length < chars.length && chars[length] != '\0'; length++);
        return new String(chars, 0, length);
    }

    /**
     * Any OS other than Windows, Linux or macOS fails here with AssertionError.
     */
    public static void loadCrossPlatformLibrary(String baseName) {
        if (Platform.isWindows()) {
            loadWindowsLibrary(baseName);
        } else if (Platform.isLinux()) {
            loadLinuxLibrary(baseName);
        } else if (Platform.isMac()) {
            loadOsxLibrary(baseName);
        } else {
            throw new AssertionError("Unsupported platform: " + Platform.getOSType() + " (" + System.getProperty("os.name") + ")");
        }
    }

    /**
     * Unlike loadCrossPlatformLibrary, any OS that is not Windows or Linux gets the macOS loader
     * instead of an error.
     */
    public static LibraryLoader createLibraryLoader(String baseName) {
        if (Platform.isWindows()) {
            return windowsLibraryLoader(baseName);
        } else if (Platform.isLinux()) {
            return linuxLibraryLoader(baseName);
        } else {
            // Mac
            return osxLibraryLoader(baseName);
        }
    }

    public static void loadLinuxLibrary(String baseName) {
        LibraryLoader loader = linuxLibraryLoader(baseName);
        loader.load();
    }

    public static void loadWindowsLibrary(String baseName) {
        LibraryLoader loader = windowsLibraryLoader(baseName);
        loader.load();
    }

    public static void loadOsxLibrary(String baseName) {
        LibraryLoader loader = osxLibraryLoader(baseName);
        loader.load();
    }

    /**
     * No 32-bit suffix is set, so on a 32-bit os.arch the name resolves empty and load does
     * nothing.
     */
    public static LibraryLoader osxLibraryLoader(String baseName) {
        if (Platform.isARM()) {
            return new LibraryLoader(baseName).suffix64Bit("aarch64").platform("osx");
        } else {
            return new LibraryLoader(baseName).suffix64Bit("x64").platform("osx");
        }
    }

    public static LibraryLoader linuxLibraryLoader(String baseName) {
        return new LibraryLoader(baseName).suffix32Bit("x86").suffix64Bit("x64").platform("linux");
    }

    public static LibraryLoader windowsLibraryLoader(String baseName) {
        return new LibraryLoader(baseName).suffix32Bit("x86").suffix64Bit("x64").platform("win32");
    }

    /**
     * Setters change this instance and return it for chaining. A suffix left null means no library
     * is chosen for that data model.
     */
    public static class LibraryLoader {

        private final String libraryBaseName;
        private String platform;
        private String suffix32Bit;
        private String suffix64Bit;

        private LibraryLoader(String libraryBaseName) {
            this.libraryBaseName = libraryBaseName;
        }

        public LibraryLoader platform(final String platform) {
            this.platform = platform;
            return this;
        }

        public LibraryLoader suffix32Bit(String suffix) {
            // Data model 32 bit
            suffix32Bit = suffix;
            return this;
        }

        public LibraryLoader suffix64Bit(String suffix) {
            // Data model 64 bit
            suffix64Bit = suffix;
            return this;
        }

        /**
         * When there is no suffix for the current data model, nothing is loaded and no error is
         * raised. Otherwise System.loadLibrary maps the name to the platform's file name and
         * throws UnsatisfiedLinkError if that file is not found.
         */
        public void load() {
            resolveLibraryName().ifPresent(System::loadLibrary);
        }

        /**
         * Any os.arch containing "64", such as "amd64" or "aarch64", counts as 64-bit; "x86" does
         * not.
         */
        private boolean isOperatingSystem64Bit() {
            String arch = System.getProperty("os.arch");
            return arch.contains("64");
        }

        /**
         * "foo" with platform "linux" and suffix "x64" gives "foo-linux-x64"; with no platform it
         * gives "foo-x64".
         */
        private Optional<String> resolveLibraryName() {
            String platform = this.platform == null ? "" : "-" + this.platform;
            if (isOperatingSystem64Bit()) {
                if (suffix64Bit != null) {
                    return Optional.of(libraryBaseName + platform + "-" + suffix64Bit);
                } else {
                    return Optional.empty();
                }
            } else {
                if (suffix32Bit != null) {
                    return Optional.of(libraryBaseName + platform + "-" + suffix32Bit);
                } else {
                    return Optional.empty();
                }
            }
        }

        /**
         * Null when no suffix fits the data model.
         */
        @Nullable
        public String getLibraryName() {
            return resolveLibraryName().orElse(null);
        }
    }
}
