/*
 * Checks an encryption key asynchronously against the server and reports the result to the
 * attached view. A 204 No Content response means success, and any other response status counts as
 * failure. A 400 client error also counts as failure, while every other exception is reported as
 * an error. `attach` must run before `checkEncryptionKey`, or the callbacks find no view.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

@Component
public class CheckEncryptionKeyController {

	private final RestService restService;
	private final AsyncRequestService asyncRequestService;

	/**
	 * Set by `attach`; only the last attached view receives results.
	 */
	private CheckEncryptionKeyView view;

	@Autowired
	public CheckEncryptionKeyController(RestService restService, AsyncRequestService asyncRequestService) {
		this.restService = restService;
		this.asyncRequestService = asyncRequestService;
	}

	void attach(CheckEncryptionKeyView checkEncryptionKeyView) {
		view = checkEncryptionKeyView;
	}

	void checkEncryptionKey(String key) {
		asyncRequestService.doRequestForObject(
			() -> restService.getForEntity("account/validate-encryptionKey?key={key}", HttpStatus.class, key),
			httpStatus -> {
				HttpStatusCode statusCode = httpStatus.getStatusCode();
				// For example, a 204 calls `setSuccess`, while a 200 response falls through to
				// `setFailure`.
				if (statusCode.isSameCodeAs(HttpStatus.NO_CONTENT)) {
					view.setSuccess();
				}
				else {
					view.setFailure();
				}
			},
			failureHandler -> {
				// Only a `HttpClientErrorException` with status 400 counts as a wrong key. A 404,
				// or a non-HTTP failure, reaches `setError`.
				if (failureHandler instanceof HttpClientErrorException ex) {
					HttpStatusCode statusCode = ex.getStatusCode();
					if (statusCode.isSameCodeAs(HttpStatus.BAD_REQUEST)) {
						view.setFailure();
						return;
					}
				}
				view.setError();
			}
		);
	}

}
