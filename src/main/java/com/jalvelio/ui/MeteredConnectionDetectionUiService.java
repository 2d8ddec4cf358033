/*
 * Asks the REST service whether the host's connection is metered. It first checks that detection
 * is supported, then requests the current state.
 */
package com.jalvelio.ui;

import com.jalvelio.ui.model.MeteredModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MeteredConnectionDetectionUiService {
	private final RestService restService;
	private static final String ENDPOINT_SUFFIX = "host/metered";

	@Autowired
	MeteredConnectionDetectionUiService(final RestService restService) {
		this.restService = restService;
	}

	public boolean meteredConnectionSupported() {
		// The Boolean response is auto-unboxed into the primitive return type.
		return restService.getForObject(ENDPOINT_SUFFIX + "/supported", Boolean.class);
	}

	private boolean meteredConnectionDetected() {
		return restService.postForObject(ENDPOINT_SUFFIX, null, MeteredModel.class).isMetered();
	}

	public boolean meteredConnectionActive() {
		// The && short-circuits, so the POST to "host/metered" is only sent when support is
		// reported.
		return meteredConnectionSupported()  &&  meteredConnectionDetected();
	}
}
