/*
 * Builds a zipped selection report of the current configuration, using scratch folders under the
 * config path. generateReport first writes system information when that feature is enabled in
 * settings. It then creates SelectionReportGeneratorService with providers that read the config
 * path and the current backup set location, generates a LIVE report under config/report, and zips
 * the resulting folder. The finally block deletes the report folder and the system_info folder on
 * success, failure or cancellation, so nothing is kept between calls.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.backupset.SelectionModelProvider;
import com.jalvelio.service.backupset.SelectionModelProviderFactory;
import com.jalvelio.service.exclusion.ExclusionsModelProvider;
import com.jalvelio.service.exclusion.ExclusionsModelReportConsolidatorFactory;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterProvider;
import com.jalvelio.service.filters.model.FilterReportConsolidatorFactory;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.service.filters.model.FiltersModelProvider;
import com.jalvelio.service.locations.BackupSetLocation;
import com.jalvelio.service.report.ReportCancelledException;
import com.jalvelio.service.report.ReportContextService;
import com.jalvelio.service.schedule.ScheduleConsolidatorFactory;
import com.jalvelio.service.schedule.model.ScheduleModelProvider;
import com.jalvelio.service.system.SystemInfoFeatureService;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LiveReportGenerator implements ReportGenerator {

    private final SelectionReportGeneratorServiceFactory selectionReportGeneratorServiceFactory;
    private final StringResource stringResource;
    private final ConfigPath configPath;
    private final BackupSetLocation backupSetLocation;
    private final SelectionModelProviderFactory backupSetReportConsolidatorFactory;
    private final SettingStore settingStore;
    private final ExclusionsModelReportConsolidatorFactory exclusionsModelReportConsolidatorFactory;
    private final FilterReportConsolidatorFactory filterReportConsolidatorFactory;
    private final ScheduleConsolidatorFactory scheduleConsolidatorFactory;
    private final BrandInformation brandInformation;
    private final FileService fileService;
    private final FilterIO filterIO;
    private final FilterService filterService;
    private final SystemInfoFeatureService systemInfoFeatureService;
    /**
     * Optional injection: with no ReportContextService beans the field keeps its empty list, so
     * the factory is not given null from here.
     */
    @Autowired(required = false)
    private List<ReportContextService> reportContextServices = Lists.newArrayList();

    @Autowired
    public LiveReportGenerator(
            final SelectionReportGeneratorServiceFactory selectionReportGeneratorServiceFactory,
            final StringResource stringResource,
            final ConfigPath configPath,
            final BackupSetLocation backupSetLocation,
            final SelectionModelProviderFactory backupSetReportConsolidatorFactory,
            final SettingStore settingStore,
            final ExclusionsModelReportConsolidatorFactory exclusionsModelReportConsolidatorFactory,
            final FilterReportConsolidatorFactory filterReportConsolidatorFactory,
            final ScheduleConsolidatorFactory scheduleConsolidatorFactory,
            final BrandInformation brandInformation,
            final FileService fileService,
            final FilterIO filterIO,
            final FilterService filterService, SystemInfoFeatureService systemInfoFeatureService) {

        this.selectionReportGeneratorServiceFactory = selectionReportGeneratorServiceFactory;
        this.stringResource = stringResource;
        this.configPath = configPath;
        this.backupSetLocation = backupSetLocation;
        this.backupSetReportConsolidatorFactory = backupSetReportConsolidatorFactory;
        this.settingStore = settingStore;
        this.exclusionsModelReportConsolidatorFactory = exclusionsModelReportConsolidatorFactory;
        this.filterReportConsolidatorFactory = filterReportConsolidatorFactory;
        this.scheduleConsolidatorFactory = scheduleConsolidatorFactory;
        this.brandInformation = brandInformation;
        this.fileService = fileService;
        this.filterIO = filterIO;
        this.filterService = filterService;
        this.systemInfoFeatureService = systemInfoFeatureService;
    }

    @Override
    public byte[] generateReport(
            final Instant reportSpecificTime,
            final CancellationToken cancellationToken,
            final TelemetrySession telemetrySession,
            final StatusText statusText) throws IOException {

        // Computed before the try block so that the finally block can delete it even when writing
        // system info fails part way.
        Path sysInfoDirPath = configPath.get().resolve("system_info");
        // Stays null until generation returns. If an exception comes earlier, the null filter in
        // the finally block skips it.
        Path reportFolder = null;

        try {
            // Runs before the report service is created, so a cancelled token or a failure while
            // writing system info stops the call before any report file is written.
            processSystemInfo(sysInfoDirPath, cancellationToken, telemetrySession, statusText);

            // The filters model generator reads the current filter service. The selection provider
            // reads the resolved backup set location, and the exclusion, filter and schedule
            // providers read configPath.get(). This is unlike the backup report, which binds its
            // providers to a stored meta folder.
            SelectionReportGeneratorService selectionReportGeneratorService =
                    selectionReportGeneratorServiceFactory.createSelectionReportGeneratorService(
                            getSelectionModelProvider(),
                            getFilterReportModelGenerator(),
                            getFilterProvider(),
                            getExclusionsFeatureService(),
                            getScheduleModelProvider(),
                            reportContextServices,
                            brandInformation,
                            reportSpecificTime,
                            configPath.get(),
                            cancellationToken,
                            statusText
                    );

            // Holds the folder that contains the document itself, which is the folder that is
            // zipped and later deleted.
            reportFolder = selectionReportGeneratorService.generateReport(
                    configPath.get().resolve("report"),
                    ReportType.LIVE
            );

            // The zip is built inside the try block, so the folder is still on disk when it is
            // read, and it is deleted only after the bytes are in memory.
            return fileService.zipDirectory(reportFolder);
        } finally {
            // Passes CancellationToken.DISABLED instead of the caller's token, so the caller's
            // cancellation is not handed to the cleanup.
            Stream.of(reportFolder, sysInfoDirPath)
                    .filter(Objects::nonNull)
                    .forEach(path -> fileService.deleteFiles(path, stringResource, CancellationToken.DISABLED));
        }
    }

    /**
     * Throws ReportCancelledException when the token is already cancelled, before any status or
     * file work. When the feature is off in settings, no status is set and no folder is created.
     */
    private void processSystemInfo(final Path sysInfoDirPath, final CancellationToken cancellationToken, final TelemetrySession telemetrySession, final StatusText statusText) throws IOException {
        if (cancellationToken.isCancelled()) {
            throw new ReportCancelledException(stringResource, cancellationToken);
        }
        if (systemInfoFeatureService.isEnabled(settingStore)) {
            // The status text is the formatted preparing message with the localized system info
            // label as its argument.
            statusText.set(StatusLevel.INFO,  stringResource.format("ui.selection.report.preparing.info", stringResource.getString("ui.selection.report.sys.info")));
            // The folder is created first, so writeSystemInfo is given a target directory that
            // exists.
            fileService.createDirectories(sysInfoDirPath);
            systemInfoFeatureService.writeSystemInfo(sysInfoDirPath, cancellationToken, telemetrySession);
        }
    }
    private ExclusionsModelProvider getExclusionsFeatureService() {
        return exclusionsModelReportConsolidatorFactory.createExclusionsModelReportConsolidator(configPath.get());
    }

    /**
     * Returned as a lambda, so the filter model is read and converted only when the service asks
     * for it.
     */
    private FiltersModelProvider getFilterReportModelGenerator() {
        return () -> filterIO.convert(filterService.getFilterModel());
    }

    private FilterProvider getFilterProvider() {
        return filterReportConsolidatorFactory.createFilterReportConsolidatorFactory(configPath.get());
    }

    /**
     * The selection model comes from the backup set location resolved through the current
     * settings, not from the config path.
     */
    private SelectionModelProvider getSelectionModelProvider() {
        return backupSetReportConsolidatorFactory.createSelectionModelProvider(backupSetLocation.resolvePath(settingStore));
    }

    private ScheduleModelProvider getScheduleModelProvider() {
        return scheduleConsolidatorFactory.createBackupSetReportConsolidator(configPath.get());
    }
}
