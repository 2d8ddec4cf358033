package com.jalvelio.stage;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;

import java.util.concurrent.ExecutionException;

/**
 * Interface describing the operation that needs to be executed.
 */
public interface ExecutionStage<R> {
    /**
     * A stage records its outcome in shared state instead of returning it.
     */
    void execute() throws ExecutionException, InterruptedException, CalculationExecutionException;

    TaskProgressStage getTaskProgressStage();

    /**
     * Value supplied by whoever constructs the stage.
     */
    int getStageCounter();
}
