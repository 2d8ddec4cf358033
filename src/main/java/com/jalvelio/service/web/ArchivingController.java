/*
 * Exposes archiving through three routes that share checkAvailable's gate. Unsupported answers 404
 * and unlicensed answers 403. The POST route builds the options, creates a tasklet context and
 * queues "ArchivingTask", returning the task id. That context and the messenger factory share one
 * analysis-messenger holder, which links the task's work to its messages. The model routes read or
 * store the archiving feature's model. GET only checks support, so an unlicensed but supported
 * machine can still read the model.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.dto.stubs.StubPatchTransferModel;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.messages.StatusTextTrayMessenger;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.email.EmailReportMessengerFactory;
import com.jalvelio.service.stubs.ArchivingTaskInput;
import com.jalvelio.service.stubs.ArchivingTaskMessenger;
import com.jalvelio.service.stubs.ArchivingTaskMessengerFactory;
import com.jalvelio.service.stubs.ArchivingTaskMessengerFactoryImpl;
import com.jalvelio.service.stubs.ArchivingTaskletContextFactory;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskFileLogConfigurationFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import jakarta.validation.Valid;
import com.talrotro.archiving.ArchivingFeature;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Archiving (stubbing) settings as the archiving feature stores them, and the archiving task
 * ("ArchivingTask": archive, rehydrate, or a dry run that estimates the savings).
 */
@RestController
public class ArchivingController {

    private final ArchivingFeature archivingFeature;
    /**
     * Fetched only once a task may run: its services exist where archiving is supported.
     */
    private final ObjectProvider<ArchivingTaskletContextFactory> taskletContextFactory;
    private final SimpleTaskBuilderFactory simpleTaskBuilderFactory;
    private final TaskRegistry taskRegistry;
    private final ConfigSettingStore settingStore;
    private final AccountSettingsManager accountSettingsManager;
    private final StringResource strRes;
    private final EmailReportMessengerFactory emailReports;
    private final SettingsKeyFactory settingsKeyFactory;
    private final TaskFileLogConfigurationFactory taskLogConfigurationFactory;

    /**
     * ArchivingTaskletContextFactory is taken as an ObjectProvider, so the controller can be built
     * even where that bean is absent.
     */
    @Autowired
    public ArchivingController(ArchivingFeature archivingFeature, ObjectProvider<ArchivingTaskletContextFactory> taskletContextFactory,
            SimpleTaskBuilderFactory simpleTaskBuilderFactory, TaskRegistry taskRegistry, ConfigSettingStore settingStore,
            AccountSettingsManager accountSettingsManager, StringResource strRes, EmailReportMessengerFactory emailReports,
            SettingsKeyFactory settingsKeyFactory, TaskFileLogConfigurationFactory taskLogConfigurationFactory) {
        this.archivingFeature = archivingFeature;
        this.taskletContextFactory = taskletContextFactory;
        this.simpleTaskBuilderFactory = simpleTaskBuilderFactory;
        this.taskRegistry = taskRegistry;
        this.settingStore = settingStore;
        this.accountSettingsManager = accountSettingsManager;
        this.strRes = strRes;
        this.emailReports = emailReports;
        this.settingsKeyFactory = settingsKeyFactory;
        this.taskLogConfigurationFactory = taskLogConfigurationFactory;
    }

    @PostMapping("archiving")
    public String queue(
            @RequestParam(defaultValue = ArchivingTaskOptionsModel.DEFAULT_DRY_RUN) boolean dryRun,
            @RequestParam(defaultValue = ArchivingTaskOptionsModel.DEFAULT_IDENTIFY_NEW_STUBS) boolean identifyNewStubs,
            @RequestParam(defaultValue = ArchivingTaskOptionsModel.DEFAULT_REHYDRATE_EXISTING_STUBS) boolean rehydrateExistingStubs) {
        // The gate runs before any options or context are built, so an unsupported or unlicensed
        // request creates nothing.
        checkAvailable();
        // Only dryRun, identifyNewStubs and rehydrateExistingStubs come from the request. The
        // other six flags are copied from a default-constructed model.
        ArchivingTaskOptionsModel defaults = new ArchivingTaskOptionsModel();
        ArchivingTaskOptionsModel options = new ArchivingTaskOptionsModel(dryRun, identifyNewStubs, defaults.isCreateNewStubs(),
                rehydrateExistingStubs, defaults.isRehydrateExistingStubsNotFoundInBackup(),
                defaults.isRehydrateExistingStubsNotInSelection(), defaults.isRehydrateModifiedStubs(),
                defaults.isRehydrateMismatchStubs(), defaults.isRehydrationConfirmationEnabled());
        // One holder is passed to both the context and the messenger factory below. This lets the
        // task's analysis reach the messengers created for the run.
        ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessenger = new ArchivingTaskMessenger.AnalysisMessenger.Holder();
        // getObject is called only after checkAvailable has passed, which is where the field's
        // comment says the factory's services exist.
        ArchivingTaskletContextFactory.Context context = taskletContextFactory.getObject().create(
                new ArchivingTaskInput(TaskInvocationType.MANUAL, settingStore, accountSettingsManager.getAccountInfo(), options),
                analysisMessenger);
        // The run's messages go to the tray and the e-mail report, its outcome to the storage platform as
        // the archive's analysis once the account is resolved.
        ArchivingTaskMessengerFactory messengers = new ArchivingTaskMessengerFactoryImpl(strRes, new StatusTextTrayMessenger(strRes),
                List.of(emailReports.taskMessengerFactory(NotificationType.ARCHIVING, LogType.ARCHIVE)));
        // The cancellation token and status texts come from the same context as the tasklets, so
        // cancelling and status reporting act on this run.
        return taskRegistry.queue("ArchivingTask", simpleTaskBuilderFactory.builder(context.getTaskletFactory())
                .withCancellationToken(context.getCancellationToken())
                .withStatusText(context.getSimpleTaskStatusText())
                .withTaskLogConfiguration(taskLogConfigurationFactory.create(LogType.ARCHIVE))
                .withMessengerFactory(time -> {
                    // The settings key is fetched each time the factory is invoked and used for
                    // both arguments of the SettingsKeyCache.
                    String settingsKey = settingsKeyFactory.getKey();
                    return messengers.create(TaskInvocationType.MANUAL, time.toEpochMilli(), context.getTaskMessengerStatusText(),
                            context.getIssueTracker(), new SettingsKeyCache(settingsKey, settingsKey), analysisMessenger);
                }));
    }

    /**
     * @return with validateOnly, an empty answer once the patch validates; else the stored model
     */
    @PatchMapping("archiving/model")
    public ResponseEntity<?> patchModel(@Valid @RequestBody StubPatchTransferModel patch,
                                        @RequestParam(defaultValue = "false") boolean validateOnly) {
        // The gate runs before validateOnly is checked, so a validation-only request on an
        // unsupported or unlicensed machine also gets 404 or 403.
        checkAvailable();
        // @Valid has already been applied to the body before this point. A validation-only request
        // stores nothing and answers 200 with an empty string.
        if (validateOnly) {
            return ResponseEntity.ok("");
        }
        // The patch is stored first, and then the model is read back. The answer therefore shows
        // what the feature actually holds after the patch.
        archivingFeature.setModel(patch);
        return ResponseEntity.ok(archivingFeature.getTransferModel());
    }

    /**
     * Not supported answers 404, as the model does; a supported machine without the licence 403.
     */
    private void checkAvailable() {
        // Support is checked before the licence, so an unsupported machine always gets 404,
        // whatever its licence.
        if (!archivingFeature.isSupported()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "archiving is not supported on this platform");
        }
        if (!archivingFeature.isLicensed()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, strRes.getString("stublet.feature.unlicensed"));
        }
    }

    /**
     * @return the model; 404 where archiving is not supported, which the UI reads as no model
     */
    @GetMapping("archiving/model")
    public ResponseEntity<StubTransferModel> getModel() {
        // Only support is checked here, not the licence, so this read succeeds on a supported
        // machine without the licence.
        if (!archivingFeature.isSupported()) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(archivingFeature.getTransferModel());
    }
}
