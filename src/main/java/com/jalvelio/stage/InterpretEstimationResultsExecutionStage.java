/*
 * Checks the estimated backup size against the account's limits as one step of a staged run. It
 * reads the ESTIMATION results from the shared stage result map, summarises them, and records the
 * selected size, item count and both limits in the BackupAnalysis. A total at or below the soft
 * limit passes quietly. Above the soft limit but not the hard limit, a warning issue is raised and
 * logged. Above the hard limit, a fatal issue is raised and a CalculationExecutionException stops
 * the run. A system flag can skip the whole check.
 */
package com.jalvelio.stage;

import com.jalvelio.backup.BackupSummary;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.Flag;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.google.common.collect.Ordering;
import com.google.common.math.IntMath;

import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterpretEstimationResultsExecutionStage implements ExecutionStage<BackupResult> {

    /**
     * When this flag is enabled, the check returns at once and the analysis is left without sizes
     * or limits.
     */
    private static final Flag DISABLE_PROPERTY = Flag.withKey("com.talrotro.accountLimitCheck.disable");
    private static final Logger LOGGER = LoggerFactory.getLogger(InterpretEstimationResultsExecutionStage.class);
    /**
     * 2^30 bytes; used only to size the rounding threshold for the fatal message.
     */
    private static final int BYTES_IN_GIGA = 1073741824;

    private final TaskProgressStage taskProgressStage;
    private final int stageCounter;
    private final BackupAnalysis analysis;
    private final Account account;
    private final IssueHandler issueHandler;
    private final StringResource strRes;
    private final ByteSizeFormatter byteSizeFormatter;
    private final Map<TaskProgressStage, List<BackupResult>> backupResultMap;

    public InterpretEstimationResultsExecutionStage(TaskProgressStage taskProgressStage,
                                                    int stageCounter,
                                                    Map<TaskProgressStage, List<BackupResult>> backupResultMap,
                                                    BackupAnalysis analysis,
                                                    Account account,
                                                    IssueHandler issueHandler,
                                                    StringResource strRes,
                                                    ByteSizeFormatter byteSizeFormatter) {
        this.taskProgressStage = taskProgressStage;
        this.stageCounter = stageCounter;
        this.backupResultMap = backupResultMap;
        this.analysis = analysis;
        this.account = account;
        this.issueHandler = issueHandler;
        this.strRes = strRes;
        this.byteSizeFormatter = byteSizeFormatter;
    }

    @Override
    public void execute() throws CalculationExecutionException {
        interpretEstimationResults();
    }

    @Override
    public TaskProgressStage getTaskProgressStage() {
        return taskProgressStage;
    }

    @Override
    public int getStageCounter() {
        return stageCounter;
    }

    /**
     * A non-static inner class so its message can use the outer stage's strRes; it exists only as
     * the cause wrapped in the thrown CalculationExecutionException.
     */
    private class AccountSizeHardLimitExceeded extends Exception {
        AccountSizeHardLimitExceeded(Issue issue) {
            super(issue.format(strRes));
        }
    }

    private void interpretEstimationResults() throws CalculationExecutionException {
        if (DISABLE_PROPERTY.isEnabled()) {
            LOGGER.warn("Account limit check disabled (Use only for testing purposes!)");
            return;
        }
        // An earlier stage must have stored a list under ESTIMATION before this stage runs.
        List<BackupResult> estimationResults = backupResultMap.get(TaskProgressStage.ESTIMATION);

        // The results are sorted by mount point into a copy, so the list in the shared map keeps
        // its order.
        BackupSummary backupSummary = new BackupSummary(Ordering.from(Comparator.comparing(BackupResult::getMountPoint)).sortedCopy(estimationResults));
        long selectedSize = backupSummary.getSelectedSize();
        analysis.setSelectedSize(selectedSize);
        analysis.setSelectedFiles(backupSummary.getSelectedItemCount());

        // The analysis gets both limits before the comparison, so they are recorded even when the
        // size is within limits.
        long hardLimit = account.getHardLimit();
        analysis.setHardLimit(hardLimit);
        long accountLimit = account.getLimit();
        analysis.setSoftLimit(accountLimit);

        // Equality counts as within the limit: selected 50 GiB against a 50 GiB soft limit raises
        // nothing.
        if (selectedSize <= accountLimit) {
            return;
        }

        // Both strings are formatted in gigabytes and describe the soft limit and the excess over
        // it, even when the hard limit is what was crossed.
        String accountLimitStr = byteSizeFormatter.format(accountLimit, ByteSizeFormatter.ByteSizeFormat.GIGA);
        String accountLimitExceedStr = byteSizeFormatter.format((selectedSize - accountLimit), ByteSizeFormatter.ByteSizeFormat.GIGA);

        // Between the limits, only a warning is raised: soft 50 GiB, hard 60 GiB and 55 GiB
        // selected gives a 5 GiB excess and no exception.
        if (selectedSize <= hardLimit) {
            Issue issue = Issue.warning("backup.soft.limit.exceeded.0.by.1", new String[]{accountLimitStr, accountLimitExceedStr});
            issueHandler.handle(issue);
            LOGGER.warn(issue.format(strRes));
            return;
        }

        final Issue issue;
        // An excess below a hundredth of a gigabyte is reported without the amount
        if (selectedSize - accountLimit < IntMath.divide(BYTES_IN_GIGA, 100, RoundingMode.CEILING)) {
            // The threshold is ceil(1073741824 / 100) = 10737419 bytes; an excess of 5,000,000
            // bytes falls under it and gets this shorter message, while 20,000,000 bytes gets the
            // one with the amount.
            issue = Issue.fatal("backup.limit.exceeded.0", new String[]{accountLimitStr});
        } else {
            issue = Issue.fatal("backup.limit.exceeded.0.by.1", new String[]{accountLimitStr, accountLimitExceedStr});
        }
        // The issue goes to the handler before the throw, so it is recorded even though the stage
        // then fails.
        issueHandler.handle(issue);
        throw new CalculationExecutionException(new AccountSizeHardLimitExceeded(issue));
    }
}
