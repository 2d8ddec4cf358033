package com.jalvelio.ui.model;

import com.jalvelio.shared.app.ApplicationInfo;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiBrand {


	private final BrandBundle brandBundle;
	private final ApplicationInfo applicationInfo;

	@Autowired
	public UiBrand(BrandBundle brandBundle, ApplicationInfo applicationInfo) {
		this.brandBundle = brandBundle;
		this.applicationInfo = applicationInfo;
	}

	public String getBrandName() {
		return brandBundle.getBrandName();
	}

	/**
	 * Example: brand "Brand" with short version "5.1" gives "Brand 5.1", or "Brand 5.1 [MAIN]"
	 * when branch display is on and the branch is "main".
	 */
	public String getShortTitle() {
		return displayBranch(getBrandName() + ' ' + applicationInfo.getShortClientVersion());
	}

	public String getLongTitle() {
		return displayBranch(getBrandName() + " " + applicationInfo.getLongClientVersion());
	}

	private String displayBranch(String title) {
		if (!applicationInfo.isDisplayBranch()) {
			return title;
		}
		// Locale.ENGLISH keeps upper-casing independent of the default locale's case rules.
		return title + " [" + applicationInfo.getClientBranch().toUpperCase(Locale.ENGLISH) + ']';
	}

	public String getCopyrightYearRange() {
		String version = applicationInfo.getShortClientVersion();
		List<String> components = Splitter.on('.').omitEmptyStrings().trimResults().splitToList(version);

		// Only the first dot-separated version component is used, left-padded to three digits, so
		// "5.1" appends "005" after the fixed prefix. A version with no non-empty component makes
		// get(0) throw.
		return "1999-2" + Strings.padStart(components.get(0), 3, '0');
	}

	public String getHomePage() {
		return brandBundle.getHomePage();
	}

	public String getContactEmail() {
		return brandBundle.getContactEmail();
	}

}
