/*
 * Runs the pending per-volume mount point calculations through a CalculationService and stores
 * their results in a stage result map shared with other stages. The results go under this stage's
 * own TaskProgressStage key; a stage built for ESTIMATION therefore fills the list that
 * InterpretEstimationResultsExecutionStage reads. Stage order therefore matters: this stage must
 * run before any stage that reads its key. The stage counter and stage value are only stored and
 * returned.
 */
package com.jalvelio.stage;

import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.scan.CalculationService;
import com.jalvelio.scan.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountPointExecutionStage <P,R> implements ExecutionStage<R> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MountPointExecutionStage.class);

    private final TaskProgressStage taskProgressStage;
    private final int stageCounter;
    private final CalculationService<P, R> calculationService;
    private final Map<Volume, VolumeMountsCalculation<P, R>> pendingCalculations;
    private final Map<TaskProgressStage, List<R>> backupResultMap;

    public MountPointExecutionStage(TaskProgressStage taskProgressStage,
                                    int stageCounter,
                                    CalculationService<P, R> calculationService,
                                    Map<Volume, VolumeMountsCalculation<P, R>> pendingCalculations,
                                    Map<TaskProgressStage, List<R>> backupResultMap) {
        this.taskProgressStage = taskProgressStage;
        this.stageCounter = stageCounter;
        this.calculationService = calculationService;
        this.pendingCalculations = pendingCalculations;
        this.backupResultMap = backupResultMap;
    }

    @Override
    public void execute() throws ExecutionException, InterruptedException, CalculationExecutionException {
        LOGGER.debug("Starting MountPointExecutionStage");
        // The returned collection is copied into an ArrayList, so the map holds its own list
        // rather than the service's collection.
        ArrayList<R> stageResults = new ArrayList<>(calculationService.executeCalculations(pendingCalculations));
        // put replaces any list already stored under this stage, so running the stage twice keeps
        // only the second results.
        backupResultMap.put(taskProgressStage, stageResults);
    }

    @Override
    public TaskProgressStage getTaskProgressStage() {
        return taskProgressStage;
    }

    @Override
    public int getStageCounter() {
        return stageCounter;
    }
}
