package com.jalvelio.disk.win32;

import com.jalvelio.scan.DriveLetter;

class Win32FileUtils {

    /**
     * Converts the specified file name to a path usable by the native API.
     *
     * @param fileName to convert
     *
     * @return safe file name to use by native API
     */
    static String getSafeFileName(String fileName) {

        // Expects at least two characters, and four on the UNC branch, because shorter input
        // throws an exception.
        if (fileName.charAt(0) != '\\' || fileName.charAt(1) != '\\') {
            // not UNC, but "c:\"!
            return toDosDevicePath(fileName);

        } else if ((fileName.charAt(2) == '?' || fileName.charAt(2) == '.')
                && fileName.charAt(3) == '\\') {
            // we're safe
            return fileName;
        }

        // plain UNC path: convert to the "\\?\UNC\" form
        return "\\\\?\\UNC" + fileName.substring(1);
    }

    private static String toDosDevicePath(String fileName) {

        // For example, "C:" becomes "\\?\C:\" so it names the root, not the drive's current
        // directory.
        String dosDevicePath = "\\\\?\\" + fileName;

        if (DriveLetter.pathRepresentsDriveLetter(fileName)) {
            dosDevicePath += "\\";
        }

        return dosDevicePath;
    }

    /**
     * Determines if the specified file name is UNC.
     *
     * @param fileName to check
     *
     * @return true if the specified file name is an UNC (Universal Naming Convention) path
     */
    static boolean isUncFileName(String fileName) {

        // Device paths starting "\\?" are not UNC, but "\\." still counts as UNC here.
        return (fileName.length() >= 3)
                && (fileName.charAt(0) == '\\')
                && (fileName.charAt(1) == '\\')
                && (fileName.charAt(2) != '?');
    }
}
