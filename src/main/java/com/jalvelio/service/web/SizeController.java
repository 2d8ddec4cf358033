/*
 * Starts a size calculation as a queued task and returns what taskRegistry.queue gives back for
 * it. One cancellation token and one issue collector are made per request and shared: the context
 * function reports the selection's issues to the collector, the tasklet gets both, and the task
 * builder is given both, so cancelling through the task reaches the running tasklet and all issues
 * land in one collector. The context is built when the request arrives, before the task runs.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.service.size.SizeCalculationTasklet;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.service.tasks.Tasklet;

import java.time.Instant;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Size calculation of the backup selection ("SizeTask"); its status is a SizeCalcProgress, its
 * result a SizeCalcSuccess.
 */
@RestController
public class SizeController {

    private final Function<IssueHandler, SizeCalculationTasklet.Context> sizeCalculationContext;
    private final SimpleTaskBuilderFactory simpleTaskBuilderFactory;
    private final TaskRegistry taskRegistry;

    @Autowired
    public SizeController(Function<IssueHandler, SizeCalculationTasklet.Context> sizeCalculationContext,
                          SimpleTaskBuilderFactory simpleTaskBuilderFactory, TaskRegistry taskRegistry) {
        this.sizeCalculationContext = sizeCalculationContext;
        this.simpleTaskBuilderFactory = simpleTaskBuilderFactory;
        this.taskRegistry = taskRegistry;
    }

    @PostMapping("size")
    public String calculate() {
        CancellationToken cancellationToken = new CancellationToken();
        IssueCollector issueCollector = new IssueCollector();
        SizeCalculationTasklet.Context context = sizeCalculationContext.apply(issueCollector);
        return taskRegistry.queue("SizeTask", simpleTaskBuilderFactory.builder(new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return "Size";
            }

            @Override
            public Tasklet create(Instant taskTime) {
                // The task time is not used; the tasklet shares the context, token and collector
                // made for this request.
                return new SizeCalculationTasklet(context, cancellationToken, issueCollector);
            }
        }).withCancellationToken(cancellationToken).withIssueCollector(issueCollector));
    }
}
