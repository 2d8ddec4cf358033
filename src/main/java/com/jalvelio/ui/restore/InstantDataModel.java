/*
 * Starts a local instant-data process for a chosen point in time and reports failure by exception.
 * launchInstantData first asks the service, over REST, for a launch model for that instant; any
 * REST failure or non-OK status becomes InstantDataLaunchException with the service error text. It
 * then builds a command from the model's executable and parameters, runs it, and reads the
 * process's error stream to its end. Only an empty error stream counts as success. Error lines or
 * an IOException lead to the exception with the UI error text. isSupported and isLicensed each
 * query a boolean endpoint.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.files.FilesUiDesktopUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class InstantDataModel {
    private final static Logger LOGGER = LoggerFactory.getLogger(InstantDataModel.class);

    private final RestService restService;
    private final FilesUiDesktopUtilities filesUiDesktopUtilities;
    private final StringResource strRes;

    @Autowired
    public InstantDataModel(RestService restService, FilesUiDesktopUtilities filesUiDesktopUtilities, StringResource strRes) {
        this.restService = restService;
        this.filesUiDesktopUtilities = filesUiDesktopUtilities;
        this.strRes = strRes;
    }

    public void launchInstantData(Instant date) throws InstantDataLaunchException {
        InstantDataLaunchModel model = getInstantDataLaunchModel(date);
        // The executable comes first, followed by the parameters in order; for example, an
        // executable x with parameters -a and b gives the command list x, -a, b.
        List<String> command = Stream.concat(Stream.of(model.getExe()), model.getParams().stream())
                .collect(Collectors.toList());
        try {
            Process process = filesUiDesktopUtilities.runProcess(command);

            // ISO-8859-1 maps every byte to a character, so decoding never fails on unexpected
            // output. lines() blocks until the process closes its error stream.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getErrorStream(), StandardCharsets.ISO_8859_1))) {
                String shellPrefix = strRes.getString("instantdata.shell.prefix");
                List<String> errors = reader.lines()
                        .map(error -> MessageFormat.format("{0}: {1}", shellPrefix, error))
                        .collect(Collectors.toList());
                // Success means the process wrote nothing to its error stream; exit code and
                // standard output are not examined.
                if (errors.isEmpty()) {
                    return;
                } else {
                    errors.forEach(LOGGER::error);
                }
            }
        } catch (IOException ex) {
            // The IOException is logged and not rethrown, so control falls through to the generic
            // launch exception below.
            LOGGER.error(ex.getMessage(), ex);
        }

        // Reached after either logged error lines or an IOException; both report the same UI error
        // message.
        throw new InstantDataLaunchException(strRes.getString("ui.instantdata.ui.error"));
    }

    private InstantDataLaunchModel getInstantDataLaunchModel(Instant date) {
        String errorMessage = strRes.getString("ui.instantdata.service.error");

        try {
            ResponseEntity<InstantDataLaunchModel> response = restService.postForEntity(
                    "instantdata/launch",
                    new InstantDataLaunchRequestModel(date),
                    InstantDataLaunchModel.class
            );

            // Only exactly 200 OK is accepted; any other status, including other 2xx codes,
            // becomes a launch exception.
            if (response.getStatusCode() == HttpStatus.OK) {
                return response.getBody();
            } else {
                throw new InstantDataLaunchException(errorMessage);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new InstantDataLaunchException(errorMessage);
        }
    }

    public boolean isSupported() {
        // The Boolean body is unboxed on return, so a null body surfaces as NullPointerException.
        return restService.getForObject("instantdata/supported", Boolean.class);
    }

    public boolean isLicensed() {
        return restService.getForObject("instantdata/licensed", Boolean.class);
    }

    /**
     * Unchecked, so callers are not forced to handle it; it carries only a localized message.
     */
    public static class InstantDataLaunchException extends RuntimeException {
        InstantDataLaunchException(String message) {
            super(message);
        }
    }
}
