/*
 * Listens on the Guava event bus for RestoreRestartEvent and answers each event with an empty PUT
 * to the server's restart endpoint.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.ui.RestService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class UiOperatingSystemRestartService {

	private final RestService restService;
	
	@Autowired
	public UiOperatingSystemRestartService(RestService restService, EventBus eventBus){
		this.restService = restService;
		// Registering here ties subscription to bean creation, so no separate setup step is
		// needed.
		eventBus.register(this);
	}
	
	@Subscribe
	private void handleRestartEvent(RestoreRestartEvent restartEvent){
		HttpHeaders headers = new HttpHeaders();
		HttpEntity<String> entity = new HttpEntity<>(headers);
		// No body is sent and the response body is discarded through Void.
		restService.exchange("restart", HttpMethod.PUT, entity, Void.class);
	}
}
