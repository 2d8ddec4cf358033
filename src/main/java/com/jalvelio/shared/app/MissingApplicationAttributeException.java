/*
 * Unchecked exception for a required manifest attribute that is absent; its message gets the jar
 * path as given and the attribute name.
 */
package com.jalvelio.shared.app;

import com.jalvelio.common.StringResource;

class MissingApplicationAttributeException extends RuntimeException {
    MissingApplicationAttributeException(StringResource strRes, String jar, String attributeName) {
        super(strRes.format("application.manifest.missing.attribute", new Object[]{jar, attributeName}));
    }
}
