/*
 * IOException whose message is the localized "missing.item.modified" string.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.common.StringResource;

import java.io.IOException;

public class MissingItemModifiedException extends IOException {
    MissingItemModifiedException(StringResource strRes) {
        super(strRes.getString("missing.item.modified"));
    }
}
