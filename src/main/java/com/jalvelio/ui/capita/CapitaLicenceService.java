/*
 * Checks the licence of each registered controller's module through a REST call, run inside
 * requestService.doRequestForObject. The job records each result on its controller. If no module
 * is licensed and none reports a user, the success callback posts RemoveCapitaConfigEvent on the
 * event bus. A failure goes to the error callback and is only logged.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CapitaLicenceService {
	private static final Logger LOGGER = LoggerFactory.getLogger(CapitaLicenceService.class);
	private final StringResource strRes;
	private final EventBus eventBus;
	private final RestService restService;
	private final AsyncRequestService requestService;

	/**
	 * Filled from the varargs. With zero controllers the loop does nothing, the flag stays true,
	 * and the event is posted.
	 */
	private final CapitaViewController[] viewControllers;

	@Autowired
	CapitaLicenceService(final StringResource strRes, final RestService restService, final EventBus eventBus,
		final AsyncRequestService requestService, final CapitaViewController... viewControllers) {
		this.strRes = strRes;
		this.restService = restService;
		this.requestService = requestService;
		this.eventBus = eventBus;
		this.viewControllers = viewControllers;
	}

	public void checkLicence() {
		requestService.doRequestForObject(() -> {
			// Starts true and only ever flips to false. AtomicBoolean serves as a mutable holder
			// that the helper can change.
			final AtomicBoolean remove = new AtomicBoolean(true);
			for (final CapitaViewController controller : viewControllers) {
				checkModuleLicence(remove, controller);
			}
			// Example: module A is unlicensed with no user, and module B is unlicensed but has a
			// user. B sets the flag false, so no event is posted.
			return remove.get();
		}, (final Boolean canRemove) -> {
			if (canRemove) {
				eventBus.post(new RemoveCapitaConfigEvent());
			}
		}, (final Throwable err) -> {
			LOGGER.error(strRes.getString("capita.licence.check.failed"), err);
		});
	}

	/**
	 * Makes one GET per controller, with the module substituted into {module}. If a call throws,
	 * later controllers in the loop are not checked and keep their previous licence state.
	 */
	private void checkModuleLicence(final AtomicBoolean remove, final CapitaViewController controller) {
		final CapitaTransferModel model = restService.getForObject("capita/modules/{module}", CapitaTransferModel.class,
			controller.getCapitaModule());
		controller.setLicenced(model.isLicenced());
		if (model.isLicenced()) {
			remove.set(false);

		} else if (model.getUser() != null) {
			remove.set(false);
		}
	}
}
