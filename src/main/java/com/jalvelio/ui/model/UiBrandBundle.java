/*
 * Supplies brand name, home page and contact email from a "brand" REST endpoint. The data is
 * fetched once after construction and again whenever a SettingsRetrievedEvent arrives on the event
 * bus, which the constructor subscribes this bean to.
 */
package com.jalvelio.ui.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.brand.BrandInformationDTO;
import com.jalvelio.shared.startup.StartupFailedException;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.options.events.SettingsRetrievedEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.shared.util.ExceptionUtils;

import jakarta.annotation.PostConstruct;

import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

@Component
public class UiBrandBundle implements BrandBundle {

	private static final Logger LOGGER = LoggerFactory.getLogger(UiBrandBundle.class);

	private final RestService restService;

	private final StringResource strRes;

	/**
	 * Replaced only by a successful load, so a failed reload leaves the previous value in place.
	 */
	private BrandInformationDTO brandInfo;


	@Autowired
	public UiBrandBundle(RestService restService, StringResource strRes, EventBus eventBus) {
		this.restService = restService;
		this.strRes = strRes;
		eventBus.register(this);
	}

	@PostConstruct
	void loadBrandInformation() {
		try {
			brandInfo = restService.getForObject("brand", BrandInformationDTO.class);
		} catch (RestClientException ex) {
			LOGGER.error(strRes.format("brandinfo.could.not.load.from.url", restService.buildUrl("brand")));
			if (ExceptionUtils.isCausedBy(ex, ConnectException.class)) {
				throw new StartupFailedException("ui.backup.service.not.running", "Backup service not running", ex);
			}
			throw ex;
		}
	}

	@Subscribe
	void handleSettingsRetrievedEvent(SettingsRetrievedEvent ignored) {
		loadBrandInformation();
	}

	/**
	 * Returns the long brand name from the most recently loaded data.
	 */
	@Override
	public String getBrandName() {
		return brandInfo.getBrandLongName();
	}

	@Override
	public String getHomePage() {
		return brandInfo.getHomePage();
	}

	@Override
	public String getContactEmail() {
		return brandInfo.getContactEmail();
	}
}
