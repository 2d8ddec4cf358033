/*
 * Builds a localized failure message for a scan item from the patch mode's resource text, the
 * item's full path and the exception message.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.common.StringResource;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Joiner;

import java.io.File;
import java.text.MessageFormat;

public class ItemProcessorFormatter {
	public static String formatProcessError(StringResource strRes, ScanItem scanItem, PatchMode mode, Exception ex) {
		// Path segments are joined with the platform separator, for example a/b on Unix.
		String fullPath = scanItem.getPath().getFullPath(Joiner.on(File.separatorChar));
		String detailedMessage = ex.getMessage();
		final String msg;
		// When the message is null or already contains the full path, the two-argument template is
		// used so the path is not repeated; otherwise the path becomes the second argument.
		if (detailedMessage == null || detailedMessage.contains(fullPath)) {
			msg = MessageFormat.format(strRes.getString("failed.to.0.1"), strRes.getString(mode.getMessageText()), detailedMessage);
		} else {
			msg = MessageFormat.format(strRes.getString("failed.to.0.1.2"), strRes.getString(mode.getMessageText()), fullPath, detailedMessage);
		}
		return msg;
	}
}
