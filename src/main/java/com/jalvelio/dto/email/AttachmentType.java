/*
 * Two kinds of log attachment, each with a file extension and a display extension; only SUMMARY
 * has two different ones.
 */
package com.jalvelio.dto.email;

public enum AttachmentType {

	SUMMARY(".log_summary", ".summary.log"),
	FULL(".log", ".log");

	private final String extension;
	private final String displayExtension;

	AttachmentType(String extension, String displayExtension) {
		this.extension = extension;
		this.displayExtension = displayExtension;
	}

	public String getExtension() {
		return extension;
	}

	public String getDisplayExtension() {
		return displayExtension;
	}
}
