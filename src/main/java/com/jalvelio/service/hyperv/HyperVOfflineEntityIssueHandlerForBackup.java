/*
 * Turns offline Hyper-V entities into backup issues. An offline writer always adds one error. A
 * host component or virtual machine is logged as removed when the retention policy drops it, and
 * is reported as an error otherwise. Issues are appended to a list owned by the caller.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperVOfflineEntityIssueHandlerForBackup implements HyperVOfflineEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HyperVOfflineEntityIssueHandlerForBackup.class);

    private final StringResource strRes;
    private final HyperVOfflineRetentionPolicy retentionPolicy;
    private final List<Issue> issues;
    private final HyperVModel inputModel;

    HyperVOfflineEntityIssueHandlerForBackup(StringResource strRes, HyperVOfflineRetentionPolicy retentionPolicy, HyperVModel inputModel, List<Issue> issues) {
        this.strRes = strRes;
        this.retentionPolicy = retentionPolicy;
        this.issues = issues;
        this.inputModel = inputModel;
    }

    @Override
    public void offlineWriter(Iterable<HyperVComponentPath> paths) {
        // The paths are not examined; each call adds exactly one writer error, however many
        // components went offline.
        issues.add(Issue.error("hyperv.vss.writer.is.offline"));
    }

    @Override
    public void offlineHostComponent(HyperVHostComponentPath path) {
        if(retentionPolicy.remove(path)) {
            LOGGER.info(strRes.format("hyperv.host.component.removed.from.backup"));
        }
        else {
            issues.add(Issue.error("hyperv.host.component.is.offline"));
        }
    }

    @Override
    public void offlineVirtualMachine(HyperVVirtualMachinePath path) {
        // The name is resolved before the policy check so that both the log line and the error
        // carry it. The input model's name is preferred, and the path's name is used when the
        // machine is not in the model.
        Optional<HyperVVirtualMachine> vm = inputModel.findForPath(path);
        String componentName;
        if (vm.isPresent()) {
            componentName = vm.get().getName();
        } else {
            componentName = path.getName();
        }

        if(retentionPolicy.remove(path)) {
            LOGGER.info(strRes.format("hyperv.virtual.machine.0.removed.from.backup", componentName));
        }
        else {
            issues.add(Issue.error("hyperv.virtual.machine.0.is.offline", componentName));
        }
    }
}
