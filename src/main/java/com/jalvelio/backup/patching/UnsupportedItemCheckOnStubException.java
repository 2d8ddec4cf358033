/*
 * IOException whose message is the localized text for an unsupported item check on a stub, looked
 * up in the given string resource.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.common.StringResource;

import java.io.IOException;

class UnsupportedItemCheckOnStubException extends IOException {
	UnsupportedItemCheckOnStubException(StringResource strRes) {
		super(strRes.getString("patching.stub.item.check.unsupported"));
	}
}
