/*
 * Unchecked exception that Spring MVC answers with HTTP 403 Forbidden. The response reason is the
 * raw resource key, while the exception message holds the localized text.
 */
package com.jalvelio.service.account;

import com.jalvelio.common.StringResource;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.FORBIDDEN, reason = "a.backup.account.is.required.for.this.action")
public class AccountRequiredException extends RuntimeException {

    public AccountRequiredException(StringResource strRes) {
        super(strRes.getString("a.backup.account.is.required.for.this.action"));
    }
}
