/*
 * Unchecked error, with its message taken from a string resource, that createChecker throws when
 * initialise found no install path value.
 */
package com.talrotro.exchange.check;

import com.jalvelio.common.StringResource;

class ExchangeNotInstalledException extends RuntimeException {
    ExchangeNotInstalledException(final StringResource strRes) {
        super(
                strRes.getString("exchange.install.path.not.found")
        );
    }
}
