/*
 * Decides whether and how a machine restart follows a restore. Restore code marks the shared
 * RestartRequiredToken, and createManager returns a manager chosen by platform support and the
 * caller's permission. Its restartIfRequired calls the variant's restart only when the token is
 * set and records whether a restart was initiated. Only the supported, allowed variant calls
 * RestartInitiator; the other two log a message and report false.
 */
package com.jalvelio.service.restore;

import com.jalvelio.common.StringResource;
import com.talrotro.restart.RestartPendingToken;
import com.talrotro.restart.RestartService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreRestartService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreRestartService.class);

    public interface RestartInitiator {
        boolean initiate(final String comment);
    }

    public interface RestartManager {
        RestartRequiredToken getToken();

        void restartIfRequired();

        boolean isRebootRequired();

        boolean isRebootInitiated();
    }

    /**
     * Once restartRequired sets the flag, nothing here clears it, so it stays true for the token's
     * lifetime.
     */
    public static class RestartRequiredToken implements RestartPendingToken {
        private boolean required;

        public boolean isRequired() {
            return required;
        }

        @Override
        public void restartRequired() {
            required = true;
        }
    }

    private final RestartRequiredToken token;
    private final StringResource strRes;
    private final RestartService restartService;
    private final RestartInitiator restartInitiator;

    @Autowired
    public RestoreRestartService(final RestartRequiredToken token, final StringResource strRes, final RestartService restartService,
                                 final RestartInitiator restartInitiator) {
        this.token = token;
        this.strRes = strRes;
        this.restartService = restartService;
        this.restartInitiator = restartInitiator;
    }

    /**
     * Reads the same shared token the managers use, so it reflects requests made through any of
     * them.
     */
    public boolean isRebootRequired() {
        return token.isRequired();
    }

    public RestartManager createManager(final boolean allowed) {
        // Platform support is checked before permission, so an unsupported platform gets the
        // unsupported manager even when allowed is true.
        if (!restartService.isSupported()) {
            return new UnsupportedRestartManager();
        }

        if (allowed) {
            return new SupportedRestartManager();
        }
        return new LoggingRestartManager();
    }

    private abstract class AbstractRestartManager implements RestartManager {

        /**
         * Stays false unless restartIfRequired ran and restart returned true; the two logging
         * variants always return false.
         */
        private boolean initiated;

        @Override
        public boolean isRebootRequired() {
            return token.isRequired();
        }

        @Override
        public boolean isRebootInitiated() {
            return initiated;
        }

        @Override
        public RestartRequiredToken getToken() {
            return token;
        }

        @Override
        public void restartIfRequired() {
            // Without a pending request nothing is logged or initiated, and the initiated flag
            // keeps its previous value.
            if (!getToken().isRequired()) {
                return;
            }
            initiated = restart();
        }

        protected abstract boolean restart();
    }

    private class UnsupportedRestartManager extends AbstractRestartManager {

        @Override
        protected boolean restart() {
            LOGGER.info(strRes.format("restore.restart.required.unsupported"));
            return false;
        }
    }


    private class LoggingRestartManager extends AbstractRestartManager {

        @Override
        protected boolean restart() {
            LOGGER.info(strRes.format("restore.restart.required.disallowed"));
            return false;
        }
    }

    private class SupportedRestartManager extends AbstractRestartManager {

        @Override
        protected boolean restart() {
            LOGGER.info(strRes.format("restore.restart.initiated"));
            return restartInitiator.initiate("restore.restart.comment.in.0");
        }
    }
}
