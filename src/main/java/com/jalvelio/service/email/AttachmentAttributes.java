/*
 * Immutable pair of an attachment type and a success flag; the type is reported as its enum
 * constant name in lowercase.
 */
package com.jalvelio.service.email;

import com.jalvelio.dto.email.AttachmentType;

public class AttachmentAttributes {

    private final AttachmentType attachmentType;
    private final boolean succeeded;

    public AttachmentAttributes(final AttachmentType attachmentType, boolean succeeded) {
        this.attachmentType = attachmentType;
        this.succeeded = succeeded;
    }

    public String getType() {
        // A null type passed to the constructor fails here with NullPointerException, not at
        // construction; lowercasing uses the default locale.
        return attachmentType.name().toLowerCase();
    }

    public boolean isSucceeded() {
        return succeeded;
    }
}
