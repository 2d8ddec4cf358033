package com.jalvelio.ui.archiving;

import com.jalvelio.dto.browse.FileDesc;
import com.jalvelio.dto.stubs.StubPatchTransferModel;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;

import java.io.File;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Communicates to the REST service to perform archiving-related tasks.
 * <p>
 * The queue methods return a String since the service answers with task request
 * details rather than a resource.
 * </p>
 */
@Component
public class ArchivingUiService {

	private final UiPreconditions preconditions;
	private final RestService restService;
	private final RestErrorInfoUtilities.Parser restErrorInfoParser;

	@Autowired
	public ArchivingUiService(UiPreconditions preconditions, RestService restService,
			RestErrorInfoUtilities restErrorInfoUtilities) {
		this.preconditions = preconditions;
		this.restService = restService;
		this.restErrorInfoParser = restErrorInfoUtilities.parser();
	}

	/**
	 * An absent model, meaning the backend had no archiving model, counts as unlicensed.
	 */
	public boolean isLicensed(Optional<StubTransferModel> model) {
		return model.map(StubTransferModel::isLicensed).orElse(false);
	}

	/**
	 * Adds an ARCHIVE task to be executed at a later time.
	 *
	 * @return the task request details
	 */
	String queueArchiveTask() {
		// Blocks on a network call, so it must never run on the UI thread.
		preconditions.checkBackgroundThread();

		return restService.postForObject("archiving", null, String.class);
	}

	/**
	 * Adds a REHYDRATE task to be executed at a later time.
	 *
	 * @return the task request details
	 */
	String queueRehydrateTask() {
		preconditions.checkBackgroundThread();

		// Skips finding new stubs and only rehydrates the ones already present.
		return restService.postForObject("archiving?identifyNewStubs=false&rehydrateExistingStubs=true", null,
		                                 String.class);
	}

	/**
	 * Adds a dry-run task to calculate the savings, to be executed at a later time.
	 *
	 * @return the task request details
	 */
	String queueSavingsTask() {
		preconditions.checkBackgroundThread();

		return restService.postForObject("archiving?dryRun=true", null, String.class);
	}

	/**
	 * Read the archiving model object from the backend.
	 *
	 * @return the archiving model object or empty if it was not found (404)
	 * @throws RestClientResponseException on unexpected http error
	 */
	public Optional<StubTransferModel> read() {
		try {
			return Optional
					.of(restService.getForObject("archiving/model", StubTransferModel.class));
		} catch (RestClientResponseException ex) {
			// A 404 means no archiving model exists yet, which callers get as empty rather than as
			// an error; every other status is rethrown unchanged.
			if (ex.getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND)) {
				return Optional.empty();
			}

			throw ex;
		}
	}

	/**
	 * Validate the differences between an updated archiving model and the original.
	 * <p>
	 * This performs the validate-only flag of the REST endpoint.
	 * </p>
	 *
	 * @throws ValidationException when the model does not validate; consult the error
	 *                             info for details
	 * @throws RestClientResponseException when the REST server experiences an error when
	 *                                     validating
	 */
	public void validate(StubTransferModel oldModel, StubTransferModel newModel)
			throws ValidationException {
		try {
			// The patch is sent by POST with _method=patch, and validateOnly asks the backend to
			// check it without applying it.
			restService.postForEntity("archiving/model?_method=patch&validateOnly=true",
					createPatch(oldModel, newModel), String.class);
		} catch (RestClientResponseException ex) {
			// A response without parsable error info is rethrown as the raw
			// RestClientResponseException, not wrapped.
			ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(() -> ex);

			throw new ValidationException(errorInfo, ex);
		}
	}

	/**
	 * Update the difference between an updated archiving model and the original.
	 *
	 * @return {@link StubTransferModel stub model}
	 * @throws ValidationException when the model does not validate; consult the error
	 *                             info for details
	 * @throws RestClientResponseException when the REST server experiences an error when
	 *                                     validating
	 */
	public StubTransferModel update(StubTransferModel oldModel, StubTransferModel newModel)
			throws ValidationException {
		try {
			return restService.postForObject("archiving/model?_method=patch",
					createPatch(oldModel, newModel), StubTransferModel.class);
		} catch (RestClientResponseException ex) {
			ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(() -> ex);

			throw new ValidationException(errorInfo, ex);
		}
	}

	private StubPatchTransferModel createPatch(StubTransferModel oldModel,
			StubTransferModel newModel) {
		// Only the lag duration is sent as a difference, left empty when it is unchanged; the
		// enabled flag and folder settings always carry the new values.
		return new StubPatchTransferModel(newModel.isEnabled(),
				newModel.getLagDuration().equals(oldModel.getLagDuration()) ? Optional.empty()
						: Optional.of(newModel.getLagDuration()),
				newModel.isFolderInclusionsEnabled(), newModel.getFolderInclusions(),
				newModel.isFolderExclusionsEnabled(), newModel.getFolderExclusions());
	}

	/**
	 * Exception carrying the error info of a failed REST command.
	 */
	public static class ValidationException extends Exception {

		private final ErrorInfo errorInfo;

		ValidationException(ErrorInfo errorInfo, Throwable cause) {
			super(cause);
			this.errorInfo = errorInfo;
		}

		public ErrorInfo getErrorInfo() {
			return errorInfo;
		}
	}

	/**
	 * Check whether the given folder exists on the backend.
	 *
	 * @param folder folder to check
	 * @return true if the folder exists
	 */
	public boolean doesFolderExist(File folder) throws ValidationException {
		preconditions.checkBackgroundThread();

		try {
			// Built from the base URI so the absolute path is query-encoded; a Windows path with
			// backslashes or spaces would otherwise break the URL.
			UriComponentsBuilder builder = UriComponentsBuilder
					.fromUriString(restService.getBaseUri() + "/browse/file");
			builder.queryParam("id", folder.getAbsolutePath());
			return restService.getForObject(builder.build().encode().toUri(), FileDesc.class)
					.isExists();
		} catch (RestClientResponseException ex) {
			// Same error mapping as validate and update: parsable error info becomes a
			// ValidationException.
			ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(() -> ex);

			throw new ValidationException(errorInfo, ex);
		}
	}
}
