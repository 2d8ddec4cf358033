/*
 * Unchecked exception that stops a backup when its pre-backup script fails.
 */
package com.jalvelio.service.script;

class BeforeScriptFailedException extends RuntimeException {
    BeforeScriptFailedException(String msg) {
        super(msg);
    }
}
