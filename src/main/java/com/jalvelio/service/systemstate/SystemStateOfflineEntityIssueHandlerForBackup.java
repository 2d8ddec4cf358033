/*
 * Reports offline writers and components of one writer, either as an info log line or as an error
 * issue. The retention policy decides: a path it removes is only logged as removed from the
 * backup, and any other path adds an error to the caller's issues list. All messages name this
 * handler's writer rather than the writer in the passed path.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SystemStateOfflineEntityIssueHandlerForBackup implements SystemStateOfflineEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateOfflineEntityIssueHandlerForBackup.class);

    private StringResource strRes;
    private final List<Issue> issues;
    private final Writer writer;
    private final SystemStateOfflineRetentionPolicy retentionPolicy;

    SystemStateOfflineEntityIssueHandlerForBackup(StringResource strRes,
        SystemStateOfflineRetentionPolicy retentionPolicy, Writer writer, List<Issue> issues) {
        this.strRes = strRes;
        this.issues = issues;
        this.writer = writer;
        this.retentionPolicy = retentionPolicy;
    }

    @Override
    public void offlineWriter(WriterPath writerPath, Iterable<ComponentPath> componentPaths) {
        // componentPaths is not looked at here; only the writer-level outcome is reported, once
        // per call.
        if (retentionPolicy.remove(writerPath)) {
            LOGGER.info(strRes.format("system.state.offline.writer.0.removed.from.backup", writer.getName()));
        } else {
            issues.add(Issue.error("system.state.vss.writer.0.is.offline", writer.getName()));
        }
    }

    @Override
    public void offlineComponent(ComponentPath componentPath) {
        // The caption from the writer's own component is preferred; the path's name is the
        // fallback when the writer has no component at that path.
        Optional<Component> componentOut = writer.findByPath(componentPath);
        String componentName;
        if (componentOut.isPresent()) {
            componentName = componentOut.get().getCaption();
        } else {
            componentName = componentPath.getName();
        }

        if (retentionPolicy.remove(componentPath)) {
            LOGGER.info(strRes.format("system.state.offline.component.0.on.1.removed.from.backup", componentName, writer.getName()));
        } else {
            issues.add(
                Issue.error("system.state.vss.writer.component.0.on.1.is.offline", componentName, writer.getName()));
        }
    }

}
