/*
 * Unchecked exception raised when a jar has no manifest; its localized message carries the jar's
 * absolute path.
 */
package com.jalvelio.shared.app;

import com.jalvelio.common.StringResource;

import java.io.File;

class ApplicationManifestNotFoundException extends RuntimeException {
    ApplicationManifestNotFoundException(StringResource strRes, File jar) {
        super(strRes.format("application.manifest.not.found", new Object[]{jar.getAbsolutePath()}));
    }
}
