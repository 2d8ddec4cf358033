package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.CoarseElapsedTimeFormatter;
import com.jalvelio.service.restore.RestoreRestartService;
import com.google.common.base.Preconditions;
import com.talrotro.restart.RestartService;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Restarts the machine through the platform's {@link RestartService} once a restore asks for it.
 * The comment is a string key whose single argument is the time left before the restart, so users
 * logged on to the machine are told when it goes down.
 */
@Component
public class RestartServiceInitiator implements RestoreRestartService.RestartInitiator {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestartServiceInitiator.class);

    /**
     * Time the logged-on users get to save their work before the machine restarts.
     */
    static final Duration GRACE_PERIOD = Duration.ofMinutes(5);

    private final RestartService restartService;
    private final StringResource strRes;
    private final CoarseElapsedTimeFormatter elapsedTimeFormatter;

    @Autowired
    public RestartServiceInitiator(RestartService restartService, StringResource strRes,
            CoarseElapsedTimeFormatter elapsedTimeFormatter) {
        this.restartService = restartService;
        this.strRes = strRes;
        this.elapsedTimeFormatter = elapsedTimeFormatter;
    }

    /**
     * @return true when the restart was issued; false when the platform cannot restart or refused
     */
    @Override
    public boolean initiate(String comment) {
        // A null comment throws NullPointerException before the platform is asked anything.
        Preconditions.checkNotNull(comment, "comment");
        // An unsupported platform answers false without formatting a message.
        if (!restartService.isSupported()) {
            LOGGER.warn("Restart requested but not supported on this platform");
            return false;
        }
        // The 300 seconds are turned into a coarse count and unit. The message puts the count and
        // the unit's long name into the comment's single argument.
        CoarseElapsedTimeFormatter.TimeFormat left = elapsedTimeFormatter.format(GRACE_PERIOD.getSeconds());
        String message = strRes.format(comment, left.getCount() + " " + strRes.getString(left.getUnit().getLongName()));
        try {
            // The platform takes the delay in whole seconds. The cast keeps 300, which fits in an
            // int.
            restartService.restart(message, (int) GRACE_PERIOD.getSeconds());
            LOGGER.info("Restart initiated: {}", message);
            return true;
        }
        catch (RuntimeException ex) {
            LOGGER.error("Could not initiate the restart", ex);
            return false;
        }
    }
}
