/*
 * Opens the REST service's Swagger UI page in the default browser when the action fires, after
 * first recording a telemetry event. The address is the endpoint's base URI with
 * /swagger-ui/index.html appended.
 */
package com.jalvelio.ui.main;

import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.telemetry.EventName;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApiAction implements ActionListener {

	private final RestEndPoint restEndPoint;

	private final TelemetryOperations telemetry;

	@Autowired
	public ApiAction(final RestEndPoint restEndPoint, final TelemetryOperations telemetry) {
		this.restEndPoint = restEndPoint;
		this.telemetry = telemetry;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Telemetry is recorded before the browse attempt, so a click is counted even when no
		// browser opens.
		telemetry.trackEvent(EventName.SWAGGER.getName());
		try {
			// Where Desktop is not supported, nothing is opened and nothing is logged.
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(restEndPoint.getBaseUri() + "/swagger-ui/index.html"));
			}
		} catch (RuntimeException | URISyntaxException | IOException ex) {
			// A malformed base URI, a browse failure and runtime errors are only logged, and the
			// user sees no message.
			LoggerFactory.getLogger(this.getClass()).error("Could not open api link", ex);
		}
	}
}
