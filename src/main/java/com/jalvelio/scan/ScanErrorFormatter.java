/*
 * Turns a ScanError into a localized message by choosing a string resource key from the error kind
 * and filling in the full path.
 */
package com.jalvelio.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.sun.jna.Platform;

import java.io.File;

public class ScanErrorFormatter {
    private final StringResource strRes;

    public ScanErrorFormatter(final StringResource strRes) {
        this.strRes = strRes;
    }

    public String format(final ScanError scanError) {
        final TreePath treePath = scanError.getPath();
        final String path = treePath.getFullPath(File.separator);

        switch (scanError.getError()) {
            case Exception:

                // The Exception kind expects the exception to be present, and Optional.get throws
                // NoSuchElementException if it is absent.
                final Exception exception = scanError.getException().get();

                return strRes.format("skipping.0.1", path, exception.getMessage());

            case MissingEntry:
                return strRes.format("missing.entry.at", path);

            case AccessDenied:
                // The reason key depends on the OS, and its text is then formatted and inserted as
                // the second argument of the same skipping template.
                final String reasonKey = Platform.isWindows() ? "access.is.denied" : "permission.denied";
                return strRes.format("skipping.0.1", path, strRes.format(reasonKey));

            default:
                // Kinds that are not handled above still produce a message that includes the enum
                // value.
                return strRes.format("unknown.error", path, scanError.getError());
        }
    }
}
