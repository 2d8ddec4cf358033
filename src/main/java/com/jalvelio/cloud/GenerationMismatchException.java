/*
 * Exception for storage platform codes 39 and 40 (ErrorManager builds it for both); its message is
 * localized text from the string resource, not the server's message.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import jakarta.annotation.Nonnull;

public class GenerationMismatchException extends StoragePlatformException {
	
	public GenerationMismatchException(int status, int code, @Nonnull StringResource strRes) {
		super(status, code, getUserFriendlyMessage(code, strRes));
	}

	@SuppressWarnings("incomplete-switch")
	private static String getUserFriendlyMessage(int code, @Nonnull StringResource strRes) {
		String string;
		switch(code) {
		case 39:
			string = strRes.getString("this.backup.client.cannot.access.data.backed.up.by.an.older.backup.client");
			break;
		case 40:
			string = strRes.getString("this.backup.client.cannot.access.data.backed.up.by.a.newer.backup.client");
			break;
		default:
			// Any other code throws IllegalStateException while the super call's argument is
			// evaluated, so construction fails.
			throw new IllegalStateException("invalid code: " + code);
		}
		return string;
	}
}
