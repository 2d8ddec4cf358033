/*
 * Unchecked exception that carries a message about a failed script run.
 */
package com.jalvelio.service.script;

public class ScriptExecuteException extends RuntimeException {

    ScriptExecuteException(String msg) {
        super(msg);
    }
}
