/*
 * Contract for a unit of task work. A Factory, named by its task, builds a Tasklet for a given
 * task time. Execute runs the work and reports a Result, and getStatus exposes the tasklet's
 * current status. Result bundles warning and error flags, the success result and the issue list.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;

import java.time.Instant;
import java.util.List;

public interface Tasklet {

  Result execute() throws Exception;

  TaskStatusValue getStatus();

  interface Factory {

    String getTaskName();

    Tasklet create(Instant taskTime);
  }

  class Result {

    private final boolean warningsEncountered;
    private final boolean errorsEncountered;
    private final TaskSuccessResult successResult;
    private final List<Issue> issues;

    public Result(boolean warningsEncountered, boolean errorsEncountered, TaskSuccessResult successResult,
        List<Issue> issues) {
      this.warningsEncountered = warningsEncountered;
      this.errorsEncountered = errorsEncountered;
      this.successResult = successResult;
      this.issues = issues;
    }


    /**
     * The getters are package-private, so only code in this package reads a Result.
     */
    boolean isWarningsEncountered() {
      return warningsEncountered;
    }


    boolean isErrorsEncountered() {
      return errorsEncountered;
    }


    TaskSuccessResult getSuccessResult() {
      return successResult;
    }


    List<Issue> getIssues() {
      return issues;
    }
  }
}
