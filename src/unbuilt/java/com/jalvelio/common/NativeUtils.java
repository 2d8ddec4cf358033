/*
 * Loads a native library whose file name is built from a base name, the current OS and whether
 * os.arch looks 64-bit. JNA's Platform is used only to detect the OS, and System.loadLibrary does
 * the actual load. The static helpers pick one of three preconfigured LibraryLoader builders, and
 * each loader works out "base-platform-suffix" only when load or getLibraryName is called. A
 * separate helper turns a NUL-terminated char buffer into a String.
 */
package com.jalvelio.common;

import com.sun.jna.Platform;

import java.util.Optional;

import javax.annotation.Nullable;

public class NativeUtils {

    /**
     * Returns null for null input; otherwise the text ends at the first '\0', or spans the whole
     * array if there is none, so {'a','b','\0','c'} gives "ab".
     */
    public static String convertNullTerminatedCharArrayToString(char[] chars) {
        if (chars == null) {
            return null;
        }
        int length = 0;
        for (; length < chars.length; length++) {
            if (chars[length] == '\0') {
                break;
            }
        }
        return new String(chars, 0, length);
    }

    /**
     * Any OS other than the three checked fails here with an AssertionError rather than loading
     * nothing.
     */
    public static void loadCrossPlatformLibrary(String libraryBaseName) {
        if (Platform.isWindows()) {
            loadWindowsLibrary(libraryBaseName);
        } else if (Platform.isLinux()) {
            loadLinuxLibrary(libraryBaseName);
        } else if (Platform.isMac()) {
            loadOsxLibrary(libraryBaseName);
        } else {
            throw new AssertionError("Unsupported platform: " + Platform.getOSType() + " (" + System.getProperty("os.name") + ")");
        }
    }

    /**
     * Unlike loadCrossPlatformLibrary, every OS that is neither Windows nor Linux falls through to
     * the osx loader.
     */
    public static LibraryLoader createLibraryLoader(String libraryBaseName) {
        if (Platform.isWindows()) {
            return windowsLibraryLoader(libraryBaseName);
        } else if (Platform.isLinux()) {
            return linuxLibraryLoader(libraryBaseName);
        } else {
            return osxLibraryLoader(libraryBaseName);
        }
    }

    public static void loadLinuxLibrary(String libraryBaseName) {
        linuxLibraryLoader(libraryBaseName).load();
    }

    public static void loadWindowsLibrary(String libraryBaseName) {
        windowsLibraryLoader(libraryBaseName).load();
    }

    public static void loadOsxLibrary(String libraryBaseName) {
        osxLibraryLoader(libraryBaseName).load();
    }

    /**
     * No 32-bit suffix is set, so on an arch without "64" in its name load does nothing and
     * getLibraryName returns null.
     */
    public static LibraryLoader osxLibraryLoader(String libraryBaseName) {
        return new LibraryLoader(libraryBaseName)
                .suffix64Bit("x64")
                .platform("osx");
    }

    public static LibraryLoader linuxLibraryLoader(String libraryBaseName) {
        return new LibraryLoader(libraryBaseName)
                .suffix32Bit("x86")
                .suffix64Bit("x64")
                .platform("linux");
    }

    public static LibraryLoader windowsLibraryLoader(String libraryBaseName) {
        return new LibraryLoader(libraryBaseName)
                .suffix32Bit("x86")
                .suffix64Bit("x64")
                .platform("win32");
    }

    /**
     * Mutable builder whose setters return this so calls can be chained; settings changed after
     * construction affect the next name resolution.
     */
    public static class LibraryLoader {

        private final String libraryBaseName;
        private String platform;
        private String suffix32Bit;
        private String suffix64Bit;

        private LibraryLoader(String libraryBaseName) {
            this.libraryBaseName = libraryBaseName;
        }

        public LibraryLoader platform(String platform) {
            this.platform = platform;
            return this;
        }

        public LibraryLoader suffix32Bit(String suffix) {
            this.suffix32Bit = suffix;
            return this;
        }

        public LibraryLoader suffix64Bit(String suffix) {
            this.suffix64Bit = suffix;
            return this;
        }

        /**
         * System.loadLibrary maps the resolved name to the OS-specific file name and searches
         * java.library.path; an empty result skips loading without any error.
         */
        public void load() {
            resolveLibraryName()
                    .ifPresent(System::loadLibrary);
        }

        /**
         * Any os.arch containing "64", such as "amd64", counts as 64-bit; "x86" does not.
         */
        private boolean isOperatingSystem64Bit() {
            String arch = System.getProperty("os.arch");
            return arch.contains("64");
        }

        /**
         * With platform "linux" and a 64-bit arch, base "a5native" resolves to
         * "a5native-linux-x64"; with no platform it would be "a5native-x64". An empty result means
         * no suffix was set for this bitness.
         */
        private Optional<String> resolveLibraryName() {
            String platform = this.platform == null ? "" : "-" + this.platform;
            if (isOperatingSystem64Bit()) {
                return suffix64Bit != null ? Optional.of(libraryBaseName + platform + "-" + suffix64Bit) : Optional.empty();
            }
            return suffix32Bit != null ? Optional.of(libraryBaseName + platform + "-" + suffix32Bit) : Optional.empty();
        }

        @Nullable
        public String getLibraryName() {
            return resolveLibraryName().orElse(null);
        }
    }
}
