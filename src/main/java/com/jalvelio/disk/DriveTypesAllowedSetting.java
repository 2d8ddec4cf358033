/*
 * Spring-registered string setting under the key "drive.types.allowed", with an empty default.
 */
package com.jalvelio.disk;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class DriveTypesAllowedSetting extends StringSetting {

	public DriveTypesAllowedSetting() {
		super("drive.types.allowed", "");
	}
}
