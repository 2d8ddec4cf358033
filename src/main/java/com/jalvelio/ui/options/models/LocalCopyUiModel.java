/*
 * Keeps the local-copy settings for the options pages as two transfer models. One is the remote
 * copy, fetched lazily from the REST service. The other is a local copy edited by the UI. validate
 * and commit act only when a local model exists and differs from the remote one. A successful
 * commit adopts the local model as the new remote baseline. Support checks for local copy, and for
 * local copy on a network share, are separate REST queries made lazily through memoized suppliers.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.options.CouldNotSaveOptionsException;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.options.pages.email.EmailPageModelContext;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Suppliers;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;

public class LocalCopyUiModel implements EmailPageModelContext.LocalCopyModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyUiModel.class);

    private final RestService restService;
    private final RestErrorInfoUtilities.Parser restErrorInfoParser;

    private final TelemetryTracker telemetryTracker;
    /**
     * Lazily fetched baseline; null until getRemoteModel first runs.
     */
    private LocalCopyTransferModel remoteModel = null;
    /**
     * Edited copy set by the UI; null means there is nothing to validate or commit.
     */
    private LocalCopyTransferModel localModel = null;
    private Supplier<Boolean> localCopySupportedSupplier;
    private Supplier<Boolean> localCopyNetworkShareSupportedSupplier;

    public LocalCopyUiModel(RestService restService, RestErrorInfoUtilities restErrorInfoUtilities,
            TelemetryTracker telemetryTracker) {
        this.restService = restService;
        // The parser is taken once here and later turns REST error responses into ErrorInfo for
        // commit and validate.
        this.restErrorInfoParser = restErrorInfoUtilities.parser();
        // Queried once and cached; a failed query counts as unsupported.
        this.localCopySupportedSupplier = Suppliers.memoize(() -> {
            try {
                return restService.getForObject("localcopy/supported", Boolean.class);
            } catch (RestClientException e) {
                LOGGER.warn("Failed to query API to determine if local copy is supported", e);
                return false;
            }
        });
        // Cached in the same way as the supported check; a RestClientException here yields false
        // instead of propagating.
        this.localCopyNetworkShareSupportedSupplier = Suppliers.memoize(() -> {
            try {
                return restService.getForObject("localcopy/networkShareSupported", Boolean.class);
            } catch (RestClientException e) {
                LOGGER.warn("Failed to query API to determine if local copy on network share is supported", e);
                return false;
            }
        });
        this.telemetryTracker = telemetryTracker;
    }

    public LocalCopyTransferModel getRemoteModel() {
        // Fetched on first use only; a REST failure here is not caught, so it reaches callers such
        // as commit, validate and isLocalCopyEnabled.
        if (remoteModel == null) {
            remoteModel = restService.getForObject("localcopy/model", LocalCopyTransferModel.class);
        }
        return remoteModel;
    }

    public LocalCopyTransferModel getLocalModel() {
        return localModel;
    }

    public void setLocalModel(LocalCopyTransferModel model) {
        this.localModel = model;
    }

    void commit() {
        // Skips the PUT when there is no local model or it equals the remote one, so repeated
        // commits after a success do nothing.
        if (localModel != null && !getRemoteModel().equals(localModel)) {
            try {
                restService.put("localcopy/model", localModel);
                // Telemetry is recorded only after the PUT returns without an exception.
                telemetryTracker.track("local-copy", localModel);
                // Making the committed model the new baseline is what stops the next commit or
                // validate from sending it again.
                remoteModel = localModel;
            } catch (RestClientResponseException ex) {
                // If the response holds no parsable error info, the original REST exception is
                // rethrown instead of the save exception.
                ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(() -> ex);
                throw new CouldNotSaveOptionsException(errorInfo.getTitle(), errorInfo.getDetail(),
                    ex);
            }
        }
    }

    public Optional<String> validate() {
        if (localModel != null && !getRemoteModel().equals(localModel)) {
            try {
                // The response body is ignored; only an error response counts as a validation
                // failure.
                restService.postForEntity("localcopy/model/validate", localModel, String.class);
            } catch (RestClientResponseException ex) {
                // Returns the detail text of the server's error, or rethrows the REST exception
                // when no error info can be parsed.
                return Optional.of(restErrorInfoParser.parse(ex).orElseThrow(() -> ex)
                    .getDetail());
            }
        }

        return Optional.empty();
    }

    @Override
    public boolean isLocalCopyEnabled() {
        // Reports the server-side state, not the edited local model.
        return getRemoteModel().isEnabled();
    }

    @Override
    public boolean isLocalCopySupported() {
        return localCopySupportedSupplier.get();
    }

    public boolean isLocalCopyNetworkShareSupported() {
        return localCopyNetworkShareSupportedSupplier.get();
    }

    public void replaceRemoteWithCommittedLocal() {
        // If no local model is set this clears the baseline to null, and the next getRemoteModel
        // fetches it again.
        this.remoteModel = localModel;
    }
}
