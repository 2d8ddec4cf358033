/*
 * Outcome of a create-account command. The defaults mean no error, an account limit of 0 and not
 * registered. Factory results override only what differs from these defaults.
 */
package com.jalvelio.ui.wizard.account;

import java.util.Optional;

interface CreateAccountResult {
    default Optional<String> getErrorMessage() {
        return Optional.empty();
    }
    default boolean hasError() {
        return getErrorMessage().isPresent();
    }

    default long getAccountLimit() {
        return 0;
    }

    default boolean isRegistered() {
        return false;
    }

    /**
     * Overrides the limit and the registered flag only, so the message stays empty and hasError is
     * false.
     */
    static CreateAccountResult success(long accountLimit, boolean registered) {
        return new CreateAccountResult() {
            @Override
            public long getAccountLimit() {
                return accountLimit;
            }

            @Override
            public boolean isRegistered() {
                return registered;
            }
        };
    }

    /**
     * Optional.of rejects null, so a null message throws here. The limit stays 0 and registered
     * stays false.
     */
    static CreateAccountResult error(String errorMessage) {
        final Optional<String> opErrorMessage = Optional.of(errorMessage);
        return new CreateAccountResult() {
            @Override
            public Optional<String> getErrorMessage() {
                return opErrorMessage;
            }
        };
    }
}
