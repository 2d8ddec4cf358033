/*
 * Turns restore requests into tasks queued as "RestoreTask". File restores check the selection and
 * restore path, build RestoreOptions and ask RestoreTaskService for the tasklet factory.
 * Application restores do the same through one of five optional VSS restore services, each looked
 * up per request, and answer 501 where none is registered. Every restore passes through
 * queueRestore, which creates a cancellation token and issue collector for each task. check only
 * resolves a prepared backup and returns the service's check result, without queuing anything.
 */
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
import com.jalvelio.service.exchange.ExchangeRestoreService;
import com.jalvelio.service.generic.GenericVssRestoreService;
import com.jalvelio.service.hyperv.HyperVRestoreService;
import com.jalvelio.service.restore.RestoreSourceService;
import com.jalvelio.service.restore.RestoreTaskService;
import com.jalvelio.service.restore.VssRestoreService;
import com.jalvelio.service.sql.SqlRestoreService;
import com.jalvelio.service.systemstate.SystemStateRestoreService;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskFileLogConfigurationFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.shared.restore.RestoreFoldersMode;
import com.jalvelio.shared.settings.RestoreFoldersModeSetting;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;
import java.util.function.BiFunction;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Restoring files from a prepared backup, and the check of its mounts before that; restoring
 * applications (VSS writers) through their restore services, which exist only where the feature
 * does (Windows, Hyper-V hosts): elsewhere those routes answer "not supported".
 */
@RestController
public class RestoreController {

    private final TaskRegistry taskRegistry;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final TaskFileLogConfigurationFactory taskLogConfigurationFactory;
    private final RestoreTaskService restoreTaskService;
    private final RestoreSourceService restoreSourceService;
    private final EmailReportMessengerFactory emailReports;
    /**
     * ObjectProvider lets these beans be absent: getIfAvailable then returns null on each request,
     * and restoreApplication turns that null into 501.
     */
    private final ObjectProvider<GenericVssRestoreService> genericVssRestoreService;
    private final ObjectProvider<SystemStateRestoreService.Factory> systemStateRestoreServiceFactory;
    private final ObjectProvider<SqlRestoreService> sqlRestoreService;
    private final ObjectProvider<ExchangeRestoreService> exchangeRestoreService;
    private final ObjectProvider<HyperVRestoreService> hyperVRestoreService;

    @Autowired
    public RestoreController(TaskRegistry taskRegistry, SimpleTaskBuilderFactory taskBuilderFactory,
                             TaskFileLogConfigurationFactory taskLogConfigurationFactory,
                             RestoreTaskService restoreTaskService, RestoreSourceService restoreSourceService,
                             ObjectProvider<GenericVssRestoreService> genericVssRestoreService,
                             ObjectProvider<SystemStateRestoreService.Factory> systemStateRestoreServiceFactory,
                             ObjectProvider<SqlRestoreService> sqlRestoreService,
                             ObjectProvider<ExchangeRestoreService> exchangeRestoreService,
                             ObjectProvider<HyperVRestoreService> hyperVRestoreService,
                             EmailReportMessengerFactory emailReports) {
        this.taskRegistry = taskRegistry;
        this.taskBuilderFactory = taskBuilderFactory;
        this.taskLogConfigurationFactory = taskLogConfigurationFactory;
        this.restoreTaskService = restoreTaskService;
        this.restoreSourceService = restoreSourceService;
        this.genericVssRestoreService = genericVssRestoreService;
        this.systemStateRestoreServiceFactory = systemStateRestoreServiceFactory;
        this.sqlRestoreService = sqlRestoreService;
        this.exchangeRestoreService = exchangeRestoreService;
        this.hyperVRestoreService = hyperVRestoreService;
        this.emailReports = emailReports;
    }

    /**
     * The callback receives the token and collector first, so the tasklet factory shares them with
     * the builder. The same collector goes to the e-mail messenger, so the report covers the
     * issues the task collected. Logging uses the restore log type.
     */
    private String queueRestore(BiFunction<CancellationToken, IssueCollector, Tasklet.Factory> restore) {
        CancellationToken cancellationToken = new CancellationToken();
        IssueCollector issueCollector = new IssueCollector();
        return taskRegistry.queue("RestoreTask", taskBuilderFactory
                .builder(restore.apply(cancellationToken, issueCollector))
                .withCancellationToken(cancellationToken)
                .withIssueCollector(issueCollector)
                .withTaskLogConfiguration(taskLogConfigurationFactory.create(LogType.RESTORE))
                .withMessengerFactory(emailReports.create(NotificationType.RESTORE, LogType.RESTORE, issueCollector)));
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
        // The path pattern admits only "original" or "alternate", so any other segment matches no
        // route at all.
        boolean original = "original".equals(location);
        // A missing body gives a null selection and 400. For "alternate", a restorePath that is
        // absent or blank, such as "  ", also gives 400. "original" needs no restorePath.
        if (selection == null || (!original && restorePath.filter(path -> !path.isBlank()).isEmpty())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "a selection and, for an alternate location, a restorePath are needed");
        }
        // A blank alternateServer is dropped to empty, a missing restorePath becomes null, and an
        // absent folders mode falls back to RestoreFoldersModeSetting.DEFAULT.
        RestoreTaskService.RestoreOptions options = new RestoreTaskService.RestoreOptions(backupDate, backupType, backupPath,
                alternateServer.filter(server -> !server.isBlank()), original, restorePath.orElse(null),
                foldersMode.orElse(RestoreFoldersModeSetting.DEFAULT), overwrite, restoreExtra, restoreEmpty, verify);
        // The options and selection are captured here; the service builds the factory when
        // queueRestore applies this callback.
        return queueRestore((cancellationToken, issueCollector) ->
                restoreTaskService.restore(options, selection, cancellationToken, issueCollector));
    }

    @PostMapping("restore/{date}/check")
    public RestoreCheckResult check(@PathVariable Instant date, @RequestParam BackupType backupType,
                                    @RequestParam Optional<String> backupPath, @RequestBody SelectionModel selection) throws IOException {
        // A backup that the source service cannot find gives 404 before any check runs.
        BackupInfo backupInfo = restoreSourceService.find(date, backupType, backupPath)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "backup not prepared"));
        return restoreSourceService.check(backupInfo, selection);
    }

    @PostMapping("restore/{date}/applications")
    public String restoreApplications(@PathVariable Instant date, @RequestParam BackupType backupType,
                                      @RequestParam Optional<String> backupPath, @RequestParam(defaultValue = "false") boolean verify,
                                      @RequestParam Optional<String> alternateServer, @RequestBody SelectionModel selection) {
        // Routes other than system state always pass restart as false.
        return restoreApplication(genericVssRestoreService.getIfAvailable(), date, backupType, backupPath, verify,
                alternateServer, false, selection);
    }

    /**
     * restart: the machine may restart at the end when the restore needs it (registry hives and
     * files in use are put in place at the next start).
     */
    @PostMapping("restore/{date}/systemstate/writers")
    public String restoreSystemStateWriters(@PathVariable Instant date, @RequestParam BackupType backupType,
                                            @RequestParam Optional<String> backupPath, @RequestParam(defaultValue = "false") boolean verify,
                                            @RequestParam Optional<String> alternateServer, @RequestParam(defaultValue = "false") boolean restart,
                                            @RequestBody SelectionModel selection) {
        SystemStateRestoreService.Factory factory = systemStateRestoreServiceFactory.getIfAvailable();
        // An absent factory becomes null and so 501. Otherwise create runs on each request, giving
        // each restore its own service.
        return restoreApplication(factory == null ? null : factory.create(), date, backupType, backupPath, verify,
                alternateServer, restart, selection);
    }

    @PostMapping("restore/{date}/microsoft/sql/databases")
    public String restoreSqlDatabases(@PathVariable Instant date, @RequestParam BackupType backupType,
                                      @RequestParam Optional<String> backupPath, @RequestParam(defaultValue = "false") boolean verify,
                                      @RequestParam Optional<String> alternateServer, @RequestBody SelectionModel selection) {
        return restoreApplication(sqlRestoreService.getIfAvailable(), date, backupType, backupPath, verify,
                alternateServer, false, selection);
    }

    @PostMapping("restore/{date}/microsoft/exchange/databases")
    public String restoreExchangeDatabases(@PathVariable Instant date, @RequestParam BackupType backupType,
                                           @RequestParam Optional<String> backupPath, @RequestParam(defaultValue = "false") boolean verify,
                                           @RequestParam Optional<String> alternateServer, @RequestBody SelectionModel selection) {
        return restoreApplication(exchangeRestoreService.getIfAvailable(), date, backupType, backupPath, verify,
                alternateServer, false, selection);
    }

    @PostMapping("restore/{date}/microsoft/hyperv/virtualmachines")
    public String restoreHyperVVirtualMachines(@PathVariable Instant date, @RequestParam BackupType backupType,
                                               @RequestParam Optional<String> backupPath,
                                               @RequestParam(defaultValue = "false") boolean verify,
                                               @RequestBody SelectionModel selection) {
        // This route has no alternateServer parameter and always passes empty.
        return restoreApplication(hyperVRestoreService.getIfAvailable(), date, backupType, backupPath, verify,
                Optional.empty(), false, selection);
    }

    /**
     * An application is restored over its own files (the UI warns that they are overwritten); no
     * restore service means the feature is not there.
     */
    private String restoreApplication(VssRestoreService<?> restoreService, Instant date, BackupType backupType,
                                      Optional<String> backupPath, boolean verify, Optional<String> alternateServer,
                                      boolean restart, SelectionModel selection) {
        // Null means the provider had no bean for this feature, and nothing is queued.
        if (restoreService == null) {
            throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "not supported on this platform");
        }
        // Same argument order as in restore: always the original location, no restore path,
        // default folders mode, overwrite true, restoreExtra false and restoreEmpty false. Only
        // date, type, path, server and verify come from the request.
        RestoreTaskService.RestoreOptions options = new RestoreTaskService.RestoreOptions(date, backupType, backupPath,
                alternateServer.filter(server -> !server.isBlank()), true, null, RestoreFoldersModeSetting.DEFAULT,
                true, false, false, verify);
        // The restart flag reaches the service only here, and only the system state route can set
        // it to true.
        return queueRestore((cancellationToken, issueCollector) -> restoreTaskService.restoreApplication(restoreService,
                options, restart, selection, cancellationToken, issueCollector));
    }
}
