/*
 * Loads the user's and profiled exclusion settings from the REST service once, exposes them
 * through two wrapper views, and saves only the user part back. userExclusions() and
 * profiledExclusions() both fetch "exclusions" on first use into a shared cached transfer model.
 * validate() PUTs the user part with validateOnly to get server errors without saving, and
 * commit() PUTs it for real and then clears the cache. reloadProfiledExclusions() refreshes only
 * the profiled part and keeps the user edits.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.exclusions.ExclusionsTransferModel;
import com.jalvelio.dto.exclusions.ProfiledExclusionsTransferModel;
import com.jalvelio.dto.exclusions.UserExclusionsTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.options.CouldNotSaveOptionsException;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientResponseException;

public class ExclusionsUiModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExclusionsUiModel.class);

    private final RestService restService;
    private final RestErrorInfoUtilities.Parser restErrorInfoParser;
    private final TelemetryTracker telemetry;
    /**
     * Cached server state shared by both views; null until the first access and again after every
     * commit.
     */
    private ExclusionsTransferModel exclusionsModel = null;

    /**
     * Midnight at the start of the current day in the JVM's default time zone, as a legacy Date.
     */
    private static Date todaysDate() {
        return Date.from(LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }
    private static Optional<Date> optionalInstantToOptionalDate(Optional<Instant> instant) {
        return instant.map(Date::from);
    }

    /**
     * Editable view over a user exclusions transfer model; setters write straight through to that
     * model, which is what commit later sends.
     */
    public static class UserExclusions {
        private final UserExclusionsTransferModel model;

        private UserExclusions(final UserExclusionsTransferModel model) {
            this.model = model;
        }

        /**
         * The copy wraps a new transfer model built from the current values, so it is not the
         * object held in the cache and changes to it are not picked up by commit.
         */
        public UserExclusions copy() {
            return new UserExclusions(new UserExclusionsTransferModel(
                    model.isFileExclusionsEnabled(),
                    model.getFileExclusions(),
                    model.isFolderExclusionsEnabled(),
                    model.getFolderExclusions(),
                    model.isFileExclusionsBeforeDateEnabled(),
                    model.getExcludeFilesBeforeDate()));
        }

        public void setFileExclusionsEnabled(boolean enabled) {
            model.setFileExclusionsEnabled(enabled);
        }

        public boolean isFileExclusionsEnabled() {
            return model.isFileExclusionsEnabled();
        }

        public void setFileExclusions(List<String> exclusions) {
            model.setFileExclusions(exclusions);
        }

        public List<String> getFileExclusions() {
            return model.getFileExclusions();
        }

        public void setFolderExclusionsEnabled(boolean enabled) {
            model.setFolderExclusionsEnabled(enabled);
        }

        public boolean isFolderExclusionsEnabled() {
            return model.isFolderExclusionsEnabled();
        }

        public void setFolderExclusions(List<String> folders) {
            model.setFolderExclusions(folders);
        }

        public List<String> getFolderExclusions() {
            return model.getFolderExclusions();
        }

        public void setFileExclusionsBeforeDateEnabled(boolean enabled) {
            model.setFileExclusionsBeforeDateEnabled(enabled);
        }

        public boolean isFileExclusionsBeforeDateEnabled() {
            return model.isFileExclusionsBeforeDateEnabled();
        }

        public Optional<Date> getExcludeFilesBeforeDate() {
            return optionalInstantToOptionalDate(model.getExcludeFilesBeforeDate());
        }

        /**
         * A null date is passed through as null rather than being converted.
         */
        public void setExcludeFilesBeforeDate(Date date) {
            model.setExcludeFilesBeforeDate(null == date ? null : date.toInstant());
        }
    }

    /**
     * Inner class that reads the outer cached model on every call, so it sees profiled data
     * replaced by reloadProfiledExclusions. It relies on that model being loaded, which commit
     * ends by clearing it.
     */
    public class ProfiledExclusions {
        private ProfiledExclusionsTransferModel model() {
            return exclusionsModel.getProfiledExclusions();
        }

        public boolean isExclusionsEnabled() {
            return model().isExclusionsEnabled();
        }

        public List<String> getExclusions() {
            return model().getExclusions();
        }

        public boolean isFileExclusionsBeforeDateProfiled(){
            return model().isFileExclusionsBeforeDateEnabled();
        }

        public Optional<Date> getProfiledExcludeFilesBeforeDate(){
            return optionalInstantToOptionalDate(model().getExcludeFilesBeforeDate());
        }
    }

    public ExclusionsUiModel(RestService restService,
                             RestErrorInfoUtilities restErrorInfoUtilities,
                             TelemetryTracker telemetry) {
        this.restService = restService;
        this.restErrorInfoParser = restErrorInfoUtilities.parser();
        this.telemetry = telemetry;
    }

    /**
     * Loads the cache on first use, then wraps its user part in a new view each call.
     */
    public UserExclusions userExclusions() {
        if (exclusionsModel == null) {
            exclusionsModel = getExclusionsFromRestService();
        }
        return new UserExclusions(exclusionsModel.getUserExclusions());
    }

    public ProfiledExclusions profiledExclusions() {
        if (exclusionsModel == null) {
            exclusionsModel = getExclusionsFromRestService();
        }
        return new ProfiledExclusions();
    }

    /**
     * Change detection is delegated to the user transfer model's own isModified. Telemetry is
     * recorded only after the PUT succeeds; an unparseable error response rethrows the original
     * exception.
     */
    void commit() {
        if (exclusionsModel != null) {
            if (isModified(exclusionsModel)) {
                try {
                    put(false);
                    telemetry.track("exclusion", exclusionsModel);
                } catch (final RestClientResponseException ex) {
                    final ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(() -> ex);
                    throw new CouldNotSaveOptionsException(errorInfo.getTitle(), errorInfo.getDetail(), ex);
                }
            }
            // The cache is cleared even when nothing was saved, so the next access always
            // refetches from the server. A failed PUT throws before this line and keeps the edits
            // cached.
            exclusionsModel = null;
        }
    }

    /**
     * The validateOnly query parameter sends the same body to the same endpoint so the server can
     * check it without saving.
     */
    private void put(boolean validateOnly) {
        String url = "exclusions/user";
        if (validateOnly) {
            url = url + "?validateOnly=true";
        }
        restService.put(url, exclusionsModel.getUserExclusions());
    }

    /**
     * Returns the server's error when a modified model fails validation, and empty when nothing is
     * loaded, nothing changed or validation passes. An error response that cannot be parsed is
     * rethrown rather than reported.
     */
    public Optional<ErrorInfo> validate() {
        if (exclusionsModel != null) {
            if (isModified(exclusionsModel)) {
                try {
                    put(true);
                } catch (final RestClientResponseException ex) {
                    return Optional.of(restErrorInfoParser.parse(ex).orElseThrow(() -> ex));
                }
            }
        }
        return Optional.empty();
    }

    private boolean isModified(ExclusionsTransferModel exclusionsModel) {
        return exclusionsModel.getUserExclusions().isModified();
    }

    private ExclusionsTransferModel getExclusionsFromRestService() {
        return restService.getForObject("exclusions", ExclusionsTransferModel.class);
    }

    private ProfiledExclusionsTransferModel getProfiledExclusionsFromRestService() {
        return restService.getForObject("exclusions/profiled", ProfiledExclusionsTransferModel.class);
    }

    /**
     * Without a cache it does a full load; otherwise it rebuilds the model around the existing
     * user exclusions, keeping unsaved edits, and replaces only the profiled part with a fresh
     * fetch.
     */
    void reloadProfiledExclusions() {
        if (exclusionsModel == null) {
            exclusionsModel = getExclusionsFromRestService();
        } else {
            exclusionsModel = new ExclusionsTransferModel.Builder(exclusionsModel.getUserExclusions())
                    .setProfiledExclusions(getProfiledExclusionsFromRestService())
                    .build();
        }
    }
}
