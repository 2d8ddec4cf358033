package com.jalvelio.service.web;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.RestoreCheckResult;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.email.EmailReportMessengerFactory;
import com.jalvelio.service.restore.RestoreSourceService;
import com.jalvelio.service.restore.RestoreTaskService;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskFileLogConfigurationFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.shared.restore.RestoreFoldersMode;
import com.jalvelio.shared.settings.RestoreFoldersModeSetting;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Restoring files from a prepared backup, and the check of its mounts before that. The
 * application restores (VSS writers) are Windows only and answer "not supported" here.
 */
@RestController
public class RestoreController {

    private final TaskRegistry taskRegistry;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final TaskFileLogConfigurationFactory taskLogConfigurationFactory;
    private final RestoreTaskService restoreTaskService;
    private final RestoreSourceService restoreSourceService;
    private final EmailReportMessengerFactory emailReports;

    @Autowired
    public RestoreController(TaskRegistry taskRegistry, SimpleTaskBuilderFactory taskBuilderFactory,
                             TaskFileLogConfigurationFactory taskLogConfigurationFactory,
                             RestoreTaskService restoreTaskService, RestoreSourceService restoreSourceService,
                             EmailReportMessengerFactory emailReports) {
        this.taskRegistry = taskRegistry;
        this.taskBuilderFactory = taskBuilderFactory;
        this.taskLogConfigurationFactory = taskLogConfigurationFactory;
        this.restoreTaskService = restoreTaskService;
        this.restoreSourceService = restoreSourceService;
        this.emailReports = emailReports;
    }

    /**
     * {location} is "original" or "alternate" (then restorePath names the folder).
     */
    @PostMapping("restore/{backupDate}/{location:original|alternate}")
    public String restore(@PathVariable Instant backupDate, @PathVariable String location,
                          @RequestParam BackupType backupType, @RequestParam Optional<String> backupPath,
                          @RequestParam Optional<String> alternateServer, @RequestParam Optional<String> restorePath,
                          @RequestParam(defaultValue = "false") boolean overwrite,
                          @RequestParam(defaultValue = "false") boolean restoreExtra,
                          @RequestParam(defaultValue = "false") boolean restoreEmpty,
                          @RequestParam Optional<RestoreFoldersMode> foldersMode,
                          @RequestParam(defaultValue = "false") boolean verify,
                          @RequestBody(required = false) SelectionModel selection) {
        boolean original = "original".equals(location);
        if (selection == null || (!original && restorePath.filter(path -> !path.isBlank()).isEmpty())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "a selection and, for an alternate location, a restorePath are needed");
        }
        RestoreTaskService.RestoreOptions options = new RestoreTaskService.RestoreOptions(backupDate, backupType, backupPath,
                alternateServer.filter(server -> !server.isBlank()), original, restorePath.orElse(null),
                foldersMode.orElse(RestoreFoldersModeSetting.DEFAULT), overwrite, restoreExtra, restoreEmpty, verify);
        CancellationToken cancellationToken = new CancellationToken();
        IssueCollector issueCollector = new IssueCollector();
        return taskRegistry.queue("RestoreTask", taskBuilderFactory
                .builder(restoreTaskService.restore(options, selection, cancellationToken, issueCollector))
                .withCancellationToken(cancellationToken)
                .withIssueCollector(issueCollector)
                .withTaskLogConfiguration(taskLogConfigurationFactory.create(LogType.RESTORE))
                .withMessengerFactory(emailReports.create(NotificationType.RESTORE, LogType.RESTORE, issueCollector)));
    }

    @PostMapping("restore/{date}/check")
    public RestoreCheckResult check(@PathVariable Instant date, @RequestParam BackupType backupType,
                                    @RequestParam Optional<String> backupPath, @RequestBody SelectionModel selection) throws IOException {
        BackupInfo backupInfo = restoreSourceService.find(date, backupType, backupPath)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "backup not prepared"));
        return restoreSourceService.check(backupInfo, selection);
    }

    @PostMapping({"restore/{date}/applications", "restore/{date}/systemstate/writers",
            "restore/{date}/microsoft/sql/databases", "restore/{date}/microsoft/exchange/databases",
            "restore/{date}/microsoft/hyperv/virtualmachines"})
    public String restoreApplications(@PathVariable Instant date) {
        throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "not supported on this platform");
    }
}
