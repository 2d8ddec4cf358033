/*
 * Contract for running one script command under a cancellation token. It also defines a result
 * type that holds the exit code and, on failure, the issue that describes it.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.Issue;
import com.google.common.base.Preconditions;

interface ScriptExecutor {

    ExecResult runScript(String command, CancellationToken cancellationToken);

    class ExecResult {
        private final int exitCode;
        private final Issue error;

        private ExecResult(int exitCode, Issue error) {
            this.exitCode = exitCode;
            this.error = error;
        }

        public boolean isSuccess() {
            return exitCode == 0;
        }

        public Issue getError() {
            // Calling this on a successful result throws IllegalStateException.
            Preconditions.checkState(exitCode != 0);
            return error;
        }

        static ExecResult success(int exitCode) {
            return new ExecResult(exitCode, null);
        }

        static ExecResult failed(Issue error) {
            // Failures store Integer.MIN_VALUE, which is never 0, so isSuccess is false and
            // getError passes its check.
            return new ExecResult(Integer.MIN_VALUE, error);
        }

    }

}
