/*
 * Unchecked exception with no members; its RestResponseStatus annotation carries NOT_FOUND and two
 * message keys.
 */
package com.jalvelio.cloud;

import com.jalvelio.validation.response.RestResponseStatus;

import org.springframework.http.HttpStatus;

@RestResponseStatus(code = HttpStatus.NOT_FOUND,
        reason = "ui.account.not.setup",
        title = "a.backup.account.is.required.for.this.action")
public class AccountNotConnectedException extends RuntimeException {
}
