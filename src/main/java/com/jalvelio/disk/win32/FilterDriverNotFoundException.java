/*
 * IOException whose message is the localized "driver.not.found" string from the given string
 * resource.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

import java.io.IOException;

class FilterDriverNotFoundException extends IOException {

	FilterDriverNotFoundException(StringResource strRes) {
		super(strRes.getString("driver.not.found"));
	}
}
