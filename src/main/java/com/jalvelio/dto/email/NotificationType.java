/*
 * Kinds of task that can trigger an email, each mapped to a string key and a template name, and
 * read from JSON through a custom creator.
 */
package com.jalvelio.dto.email;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum NotificationType {

	BACKUP("task.backup", "email-template-backup"),
	RESTORE("task.restore", "email-template-restore"),
	ROLLUP("task.rollup", "email-template-rollup"),
	ANALYSIS("task.analysis", "email-template-analysis"),
	ARCHIVING("task.archiving", "email-template-archiving");

	private final String strKey;

	private final String templateName;

	NotificationType(String strKey, String templateName) {
		this.strKey = strKey;
		this.templateName = templateName;
	}

	/**
	 * Accepts 'STUB' (in any case) as an alias for 'ARCHIVING'.
	 */
	@JsonCreator
	public static NotificationType deserializeFromJson(String text) {
		if (text.equalsIgnoreCase("STUB")) {
			text = "ARCHIVING";
		}

		// Any other name must match a constant exactly, case included; valueOf throws
		// IllegalArgumentException for anything else, such as "backup".
		return NotificationType.valueOf(NotificationType.class, text);
	}

	public String getStrKey() {
		return strKey;
	}

	public String getTemplateName() {
		return templateName;
	}
}
