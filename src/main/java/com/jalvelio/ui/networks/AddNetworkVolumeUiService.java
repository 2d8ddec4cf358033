/*
 * Adds or updates a network share on the backend. The path text is first parsed into a TreePath,
 * so an unparsable path is rejected before any request is sent. A NetworkShareTransferModel is
 * then PUT to the given location when one is present, or POSTed to "networks/servers" otherwise.
 * Parse failures and exceptions from the request are rethrown as IllegalArgumentException. Its
 * message is the server's error detail when one can be parsed, otherwise a localized generic
 * message.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.networks.NetworkShareTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Strings;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;

@Component
public class AddNetworkVolumeUiService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AddNetworkVolumeUiService.class);

	private final RestService restService;
	private final TreePathFactory treePathFactory;
	private final StringResource strRes;
	private final RestErrorInfoUtilities.Parser restErrorInfoParser;

	@Autowired
	public AddNetworkVolumeUiService(
		RestService restService,
		TreePathFactory treePathFactory,
		StringResource strRes,
		RestErrorInfoUtilities restErrorInfoUtilities) {

		this.restService = restService;
		this.treePathFactory = treePathFactory;
		this.strRes = strRes;
		this.restErrorInfoParser = restErrorInfoUtilities.parser();
	}

	TreePath addPath(String path, boolean filesMarkedOfflineSkipped, String username, Optional<String> password,
	                 Optional<String> location, boolean isCredentialsEnabled, boolean useLegacyTraversal) {
		// Any Throwable from parsing is wrapped with the localized invalid-path message, keeping
		// the parser's error as its cause.
		TreePath networkPath = null;
		try {
			networkPath = treePathFactory.parse(path);
		} catch (Throwable t) {
			throw new IllegalArgumentException(strRes.getString("add.network.volume.invalid.path"), t);
		}

		// The default log message; it is replaced by the server's detail when an error body can be
		// parsed.
		String msg = strRes.getString("exception.adding.network.path");
		try {
			NetworkShareTransferModel networkShareTransferModel = new NetworkShareTransferModel(
					path,
					filesMarkedOfflineSkipped,
					isCredentialsEnabled,
					buildCredentialsModel(username, password),
					useLegacyTraversal);

			if (location.isPresent()) {
				// If there is location passed we need to call the PUT method
				restService.put(
						location.get(),
						networkShareTransferModel,
						String.class);
			} else {
				// The response body is read as a String and not used; the request is counted as
				// successful when it does not throw.
				restService.postForEntity("networks/servers",
						networkShareTransferModel,
						String.class);
			}
			// The path returned is the one parsed locally from the input, not a value from the
			// server.
			return networkPath;
		} catch (RestClientResponseException ex) {
			// When the error response has parsed details, their detail text becomes the exception
			// message and is thrown without the REST exception as its cause.
			Optional<ErrorInfo> errorInfo = restErrorInfoParser.parse(ex);

			if (errorInfo.isPresent()) {
				msg = errorInfo.get().getDetail();
				LOGGER.warn(msg, ex);
				throw new IllegalArgumentException(msg);
			} else {
				// With no parsable details, this and the general catch only log, then fall through
				// to the generic failure below.
				LOGGER.warn(msg, ex);
			}
		} catch (Exception ex) {
			LOGGER.warn(msg, ex);
		}

		throw new IllegalArgumentException(strRes.getString("ui.add.network.volume.request.failed"));
	}

	/**
	 * Credentials are sent only for a non-null, non-empty username: username "u" with password "p"
	 * gives CredentialsModel("u", "p"), with no password it gives CredentialsModel("u"), and an
	 * empty username gives Optional.empty().
	 */
	private Optional<CredentialsModel> buildCredentialsModel(String username, Optional<String> password) {
		if (!Strings.isNullOrEmpty(username)) {
			return Optional.of(password
					.map(s -> new CredentialsModel(username, s))
					.orElse(new CredentialsModel(username)));
		}
		return Optional.empty();
	}
	
}
