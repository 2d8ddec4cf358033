/*
 * Lists how an item is written (added new, re-added or patched), each mode carrying the
 * string-resource key of its display text.
 */
package com.jalvelio.backup.patching;

public enum PatchMode {
    ADDED_NEW("patch.mode.add"),
    RE_ADDED("patch.mode.re-add"),
    PATCH("patch.mode.patch");

    private final String messageText;

    PatchMode(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageText() {
        return messageText;
    }

}
