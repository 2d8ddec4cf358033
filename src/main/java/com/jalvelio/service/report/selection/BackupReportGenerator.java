/*
 * Produces a zipped selection report for one past backup and keeps it under that backup's meta
 * folder in the backup history. generateReport finds the meta folder from the validated account id
 * and the backup time. It then either zips the stored report folder or builds a new one through
 * SelectionReportGeneratorService. The filters model generator reads the current filter service,
 * and each of the other providers reads from the meta folder. A stored report is reused only when
 * its HTML document and every ReportImages file are present in the folder for that backup date.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.report.ReportFormats;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.backupset.SelectionModelProvider;
import com.jalvelio.service.backupset.SelectionModelProviderFactory;
import com.jalvelio.service.exclusion.ExclusionsModelProvider;
import com.jalvelio.service.exclusion.ExclusionsModelReportConsolidatorFactory;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterProvider;
import com.jalvelio.service.filters.model.FilterReportConsolidatorFactory;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.service.filters.model.FiltersModelProvider;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.service.report.ReportContextService;
import com.jalvelio.service.report.images.ReportImages;
import com.jalvelio.service.schedule.ScheduleConsolidatorFactory;
import com.jalvelio.service.schedule.model.ScheduleModelProvider;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetrySession;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupReportGenerator implements ReportGenerator {

    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final SettingStore settingStore;
    private final Locations locations;
    private final ExclusionsModelReportConsolidatorFactory exclusionsModelReportConsolidatorFactory;
    private final SelectionReportGeneratorServiceFactory selectionReportGeneratorServiceFactory;
    private final SelectionModelProviderFactory backupSetReportConsolidatorFactory;
    private final ScheduleConsolidatorFactory scheduleConsolidatorFactory;
    private final FilterReportConsolidatorFactory filterReportConsolidatorFactory;
    private final StringResource strRes;
    private final BrandInformation brandInformation;
    private final FilterIO filterIO;
    private final FilterService filterService;
    private final FileService fileService;
    /**
     * Optional injection: when no ReportContextService beans exist, Spring leaves this field
     * alone, so the empty list is handed to the service factory instead of null.
     */
    @Autowired(required = false)
    private List<ReportContextService> reportContextServices = Lists.newArrayList();
    /**
     * Folder names appended below the backup index directory: the providers read their models from
     * meta, and the report folder sits inside meta.
     */
    private static final String metaFolderName = "meta";
    private static final String reportFolderName = "report";
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupReportGenerator.class);

    @Autowired
    public BackupReportGenerator(BackupAccountResolverFactory backupAccountResolverFactory,
                                  SettingStore settingStore,
                                  Locations locations,
                                  ExclusionsModelReportConsolidatorFactory exclusionsModelReportConsolidatorFactory,
                                  SelectionReportGeneratorServiceFactory selectionReportGeneratorServiceFactory,
                                  SelectionModelProviderFactory backupSetReportConsolidatorFactory,
                                  ScheduleConsolidatorFactory scheduleConsolidatorFactory,
                                  FilterReportConsolidatorFactory filterReportConsolidatorFactory,
                                  StringResource strRes,
                                  BrandInformation brandInformation,
                                  FilterIO filterIO,
                                  FilterService filterService, FileService fileService) {
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.settingStore = settingStore;
        this.locations = locations;
        this.exclusionsModelReportConsolidatorFactory = exclusionsModelReportConsolidatorFactory;
        this.selectionReportGeneratorServiceFactory = selectionReportGeneratorServiceFactory;
        this.backupSetReportConsolidatorFactory = backupSetReportConsolidatorFactory;
        this.scheduleConsolidatorFactory = scheduleConsolidatorFactory;
        this.filterReportConsolidatorFactory = filterReportConsolidatorFactory;
        this.strRes = strRes;
        this.brandInformation = brandInformation;
        this.filterIO = filterIO;
        this.filterService = filterService;
        this.fileService = fileService;
    }

    @Override
    public byte[] generateReport(Instant backupTime,
                                 CancellationToken cancellationToken,
                                 TelemetrySession telemetrySession,
                                 StatusText statusText) throws Exception {
        // Resolving the meta folder looks up the account first, so a failed account lookup ends
        // the call before any file is checked.
        Path metaDir = getMetaDirPath(backupTime);
        Path reportDir = metaDir.resolve(reportFolderName);

        // Cache path: no providers or service are created here, so the cancellation token and the
        // status text are not used when an existing report is zipped.
        if (reportExists(reportDir, backupTime)) {
            LOGGER.debug(strRes.getString("selection.report.generation.using.existing"));
            // Zips the same per-date folder, reportDir/<backup date string>, that
            // checkReportResources inspected.
            return fileService.zipDirectory(reportDir.resolve(new BackupDate(backupTime).asString()));
        } else {
            LOGGER.debug(strRes.getString("selection.report.generation.creating.new"));
            // The selection, filter, exclusion and schedule providers are all bound to metaDir, so
            // the report shows what was stored with that backup rather than the live
            // configuration.
            SelectionReportGeneratorService selectionReportGeneratorService =
                    selectionReportGeneratorServiceFactory.createSelectionReportGeneratorService(
                            getSelectionModelProvider(metaDir),
                            getFilterReportModelGenerator(),
                            getFilterProvider(metaDir),
                            getExclusionsFeatureService(metaDir),
                            getScheduleModelProvider(metaDir),
                            reportContextServices,
                            brandInformation,
                            backupTime,
                            metaDir,
                            cancellationToken,
                            statusText
                    );

            // The backup report is written under the meta folder and left there on purpose, unlike
            // the live report, so it serves as the cache for later calls.
            // As the live report, the zip holds the folder of the document itself, so its entries
            // are the document and its images without a sub-folder.
            return fileService.zipDirectory(selectionReportGeneratorService.generateReport(reportDir, ReportType.BACKUP));
        }
    }

    /**
     * True only when the report folder exists and the per-date folder holds the full set of
     * expected files. A folder that lacks any one of them leads to a new generation into the same
     * reportDir.
     */
    private boolean reportExists(
            final Path reportDir,
            final Instant backupDate) {
        return reportDir.toFile().exists() && checkReportResources(reportDir, backupDate);
    }

    private boolean checkReportResources(
            final Path reportDir,
            final Instant backupDate) {
        // The name is built with the same static helper, brand name, backup time, BACKUP type and
        // HTML extension that the service uses when it writes the report, so the check looks for
        // the file the service wrote.
        final String reportName = SelectionReportGeneratorService.getReportName(backupDate, brandInformation.getBrandName(), ReportType.BACKUP, ReportFormats.HTML.getExtension());
        final Path selectionReportFolder = reportDir.resolve(new BackupDate(backupDate).asString());
        final Path reportDocument = selectionReportFolder.resolve(reportName);

        // Wrapped in a Supplier so the image scan runs only after the document is found. allMatch
        // stops at the first missing file, so every one of the 11 images must exist for a cache
        // hit.
        final Supplier<Boolean> assetCheck = () -> Arrays
                .stream(ReportImages.values())
                .map(img -> selectionReportFolder.resolve(img.getName()))
                .allMatch(path -> path.toFile().exists());

        return reportDocument.toFile().exists() && assetCheck.get();
    }

    /**
     * Builds <backup history>/<index directory for account and date>/meta. The account id must
     * parse as a UUID string, otherwise UUID.fromString throws IllegalArgumentException.
     */
    private Path getMetaDirPath(final Instant backupDate) throws Exception {
        BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder()
                .validate(true)
                .build();

        final String guid = backupAccountResolver.resolve().getAccount().getId();
        // The backup history root is resolved through the settings store, so changing that setting
        // changes where reports are looked up and cached.
        final Path backupHistoryPath = locations.getBackupHistoryLocation().resolvePath(settingStore);
        final OnlineBackupLocationFactory backupLocationFactory = new OnlineBackupLocationFactory(backupHistoryPath);
        final Path backupToReportPath = backupLocationFactory.
                getIndexDirectoryPath(UUID.fromString(guid), new BackupDate(backupDate));
        return backupToReportPath.resolve(metaFolderName);
    }

    private ExclusionsModelProvider getExclusionsFeatureService(Path path) {
        return exclusionsModelReportConsolidatorFactory.createExclusionsModelReportConsolidator(path);
    }

    /**
     * Returned as a lambda, so the filter model is read and converted only when the report service
     * asks for it, not when the service is created.
     */
    private FiltersModelProvider getFilterReportModelGenerator() {
        return () -> filterIO.convert(filterService.getFilterModel());
    }

    private FilterProvider getFilterProvider(final Path path) {
        return filterReportConsolidatorFactory.createFilterReportConsolidatorFactory(path);
    }

    private SelectionModelProvider getSelectionModelProvider(Path path) {
        return backupSetReportConsolidatorFactory.createSelectionModelProvider(path);
    }

    private ScheduleModelProvider getScheduleModelProvider(Path path) {
        return scheduleConsolidatorFactory.createBackupSetReportConsolidator(path);
    }
}
