/*
 * Unchecked exception that wraps an IOException from opening or reading a jar, with a localized
 * message naming the jar's absolute path.
 */
package com.jalvelio.shared.app;

import com.jalvelio.common.StringResource;

import java.io.File;
import java.io.IOException;

class CouldNotLoadApplicationInfoException extends RuntimeException {
    CouldNotLoadApplicationInfoException(StringResource strRes, File jar, IOException cause) {
        super(strRes.format("application.manifest.could.not.load", new Object[]{jar.getAbsolutePath()}), cause);
    }
}
