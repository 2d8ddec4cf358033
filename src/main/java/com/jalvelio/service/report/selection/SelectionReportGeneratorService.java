/*
 * Builds the HTML Backup Selection Report. It gathers account, selection, filter, exclusion,
 * schedule, FSR, system and local-selection data into one Thymeleaf context, renders a single
 * template, and writes the result into a folder named after the report time. generateReport is the
 * entry point: it renders the whole report in memory through parseReport before it creates any
 * directory, so a failure or cancellation while gathering data leaves nothing on disk. The report
 * instant and config path given at construction are shared by every step. The disk information
 * read for the system section is passed on to the local-selection step, so that step must stay
 * after it. Progress is published through the shared StatusText before each section.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.app.VersionService;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.config.InstallPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.exclusions.UserExclusionsModel;
import com.jalvelio.dto.report.ReportFormats;
import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.dto.system.WindowsDiskSystemInfoModel;
import com.jalvelio.service.account.AccountInfoProvider;
import com.jalvelio.service.backupset.SelectionModelProvider;
import com.jalvelio.service.exclusion.ExclusionsModelProvider;
import com.jalvelio.service.filters.model.FilterProvider;
import com.jalvelio.service.filters.model.FiltersModelProvider;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.fsr.common.FsrModel;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.service.report.ReportCancelledException;
import com.jalvelio.service.report.ReportContextService;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.jalvelio.service.schedule.model.ScheduleModelProvider;
import com.jalvelio.service.system.SystemInfoModelProvider;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

/**
 * One instance holds everything for a single report: the factory passes in the per-report time,
 * config path, cancellation token and status text together with the application-wide services.
 */
class SelectionReportGeneratorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionReportGeneratorService.class);
    private final TemplateEngine htmlTemplateEngine;
    private final AccountInfoProvider accountInfoProvider;
    private final FileService fileService;
    private final VersionService versionService;
    private final FiltersModelProvider filtersModelProvider;
    private final ExclusionsModelProvider exclusionsModelProvider;
    private final BrandInformation brandInformation;
    private final ScheduleModelProvider scheduleModelProvider;
    private final StringResource stringResource;
    private final SelectionModelProvider selectionModelProvider;
    private final FilterProvider filterProvider;
    private final List<ReportContextService> reportContextServices;
    private final InstallPath installPath;
    /**
     * The one instant behind the displayed creation date and time, the output subfolder name and
     * the HTML file name, so all three agree.
     */
    private final Instant reportSpecificTime;
    /**
     * Config location handed to the FSR lookup, the profiled settings, every report context
     * service, the system info provider and the local selections.
     */
    private final Path lookupConfigPath;
    /**
     * Only checked between report context services in parseReport, not during the other sections.
     */
    private final CancellationToken cancellationToken;
    private final StatusText statusText;
    private final FsrFeature fsrFeature;
    private final ObjectMapper objectMapper;
    private final ProfileMetaLookup profileMetaLookup;

    SelectionReportGeneratorService(
            TemplateEngine htmlTemplateEngine,
            SelectionModelProvider selectionModelProvider,
            AccountInfoProvider accountInfoProvider,
            FileService fileService,
            VersionService versionService,
            FiltersModelProvider filtersModelProvider,
            ExclusionsModelProvider exclusionsModelProvider,
            FilterProvider filterProvider,
            ScheduleModelProvider scheduleModelProvider,
            BrandInformation brandInformation,
            List<ReportContextService> reportContextServices,
            StringResource stringResource,
            InstallPath installPath,
            Instant reportSpecificTime,
            Path lookupConfigPath,
            CancellationToken cancellationToken,
            StatusText statusText,
            FsrFeature fsrFeature,
            ObjectMapper objectMapper,
            ProfileMetaLookup profileMetaLookup) {
        this.htmlTemplateEngine = htmlTemplateEngine;
        this.selectionModelProvider = selectionModelProvider;
        this.filterProvider = filterProvider;
        this.filtersModelProvider = filtersModelProvider;
        this.accountInfoProvider = accountInfoProvider;
        this.fileService = fileService;
        this.versionService = versionService;
        this.exclusionsModelProvider = exclusionsModelProvider;
        this.brandInformation = brandInformation;
        this.scheduleModelProvider = scheduleModelProvider;
        this.stringResource = stringResource;
        this.reportContextServices = reportContextServices;
        this.installPath = installPath;
        this.reportSpecificTime = reportSpecificTime;
        this.lookupConfigPath = lookupConfigPath;
        this.cancellationToken = cancellationToken;
        this.statusText = statusText;
        this.fsrFeature = fsrFeature;
        this.objectMapper = objectMapper;
        this.profileMetaLookup = profileMetaLookup;
    }

    /**
     * Responsible for creating and saving the HTML version of the Backup Selection
     * Report to the specified folder location.
     *
     * @param reportDir Specified destination folder on the filesystem
     * @param reportType The type of report to be created
     * @return The path to directory where the HTML file has been created
     * @throws IOException Signals that an I/O exception has occurred.
     */
    Path generateReport(
            Path reportDir,
            ReportType reportType) throws IOException {
        // Both strings use the system default zone and the UK locale; "hh:mm a" is a 12-hour clock
        // with a day-period marker, so a local time of 14:05 shows as 02:05 followed by the PM
        // marker.
        final String creationDate = formatDate(reportSpecificTime, "dd MMM uuuu");
        final String creationTime = formatDate(reportSpecificTime, "hh:mm a");
        // Rendering happens before any file-system change, so a ReportCancelledException or data
        // error here leaves the report directory untouched.
        final String report = parseReport(creationDate, creationTime, reportType);
        final String backupDate = new BackupDate(reportSpecificTime).asString();

        // The subfolder is named by BackupDate for the same instant, so reports of the same moment
        // share a folder.
        final Path zipDir = reportDir.resolve(backupDate);
        fileService.createDirectories(zipDir);
        createHtmlReport(report, zipDir, reportSpecificTime, reportType);
        // Returns the folder, not the HTML file; the file inside it is named by getReportName for
        // the same instant and type.
        return zipDir;
    }

    /**
     * Formats a given Instant with a given format
     *
     * @param start  The time in UTC format
     * @param format The Date format to convert to
     * @return A string containing the formatted start
     */
    private String formatDate(Instant start, String format) {
        // The zone is required because an Instant has no calendar fields of its own, so formatting
        // one without a zone throws; a new formatter is built on every call.
        return DateTimeFormatter.ofPattern(format)
                .withLocale(Locale.UK)
                .withZone(ZoneId.systemDefault())
                .format(start);
    }

    private FilterReportModelGenerator createFilterReportModelProvider() {
        return new FilterReportModelGenerator(filtersModelProvider);
    }

    private String parseReport(
            String creationDate,
            String creationTime,
            ReportType reportType) throws IOException {
        //Thymeleaf specifies the context as a parameter, so it must match method signature
        final Context ctx = new Context();

        //Creating selection report helper class
        final SelectionReportModelGenerator selectionReportModelGenerator = new SelectionReportModelGenerator();

        //Getting model data for report
        statusText.set(StatusLevel.INFO,
                stringResource.format(
                        "ui.selection.report.preparing.info",
                        stringResource.getString("ui.selection.report.details")));

        // These variable names are the keys the selection template reads, so renaming one here
        // breaks the matching template expression.
        ctx.setVariable("creationDate", creationDate);
        ctx.setVariable("creationTime", creationTime);
        ctx.setVariable("brand", brandInformation);
        ctx.setVariable("account", accountInfoProvider.getAccountSettings());
        ctx.setVariable("version", versionService.getModel().getVersion());
        // May leave "images" unset when the image folder is missing, so the template has to cope
        // without it.
        setImages(ctx);

        statusText.set(StatusLevel.INFO,
                stringResource.format(
                        "ui.selection.report.preparing.info",
                        stringResource.getString("ui.selection.report.network")));
        // Network selections are built with the filter provider applied, unlike the raw filters
        // model set just below.
        ctx.setVariable("networkSelections", selectionReportModelGenerator.createSelectionReportModelWithFilters(
                selectionModelProvider.getNetworkSelectionModel(),
                filterProvider));
        ctx.setVariable("filters", createFilterReportModelProvider().create());

        UserExclusionsModel userExclusions = exclusionsModelProvider.getUserExclusions();
        ctx.setVariable("exclusions", userExclusions);

        // "exclusionsByDate" is set only when a cut-off date exists; "d MMM uuuu" drops the
        // leading zero, so the fifth day of a month prints as 5 rather than 05.
        userExclusions.getExcludeFilesBeforeDate()
                .map(date -> formatDate(date, "d MMM uuuu"))
                .ifPresent(date -> ctx.setVariable("exclusionsByDate", date));

        statusText.set(StatusLevel.INFO,
                stringResource.format(
                        "ui.selection.report.preparing.info",
                        stringResource.getString("ui.selection.report.schedule")));

        //Gets all schedule data from the backup sets data
        final ScheduleModel scheduleModel = scheduleModelProvider.getScheduleModelFromBackupSet();

        // Copies only the enabled flags, the daily time and the advanced times into the transfer
        // model the template renders.
        final ScheduleTransferModel scheduleTransferModel =
                new ScheduleTransferModel(
                        new ScheduleTransferModel.DailySchedule(
                                scheduleModel.getDaily().isEnabled(),
                                scheduleModel.getDaily().getTime()),
                        new ScheduleTransferModel.AdvancedSchedule(
                                scheduleModel.getAdvanced().isEnabled(),
                                scheduleModel.getAdvanced().getTimes()));

        ctx.setVariable("schedule", scheduleTransferModel);


        statusText.set(StatusLevel.INFO,
                stringResource.format(
                        "ui.selection.report.preparing.info",
                        stringResource.getString("ui.selection.report.fsb")));

        //Add the fsr settings if needed
        Optional<FsrModel> fsrModel = fsrFeature.getFsrModel(lookupConfigPath);
        // fsrMode is false both when no FSR model exists and when it exists but is disabled; the
        // model itself is still put in the context in the disabled case.
        boolean fsrMode = fsrModel.map(FsrModel::isEnabled).orElse(false);
        fsrModel.ifPresent(model -> ctx.setVariable("fsrModel", fsrModel.get()));

        // Loaded once before the loop and shared by every service; an IOException here becomes a
        // RuntimeException that aborts the report before any service runs.
        final SettingStore settingStore = getProfilingStore();

        //Let each report context service add its data, stopping if the report was cancelled
        reportContextServices.forEach(service -> {
            // Cancellation is seen only before each service starts, so a cancel during one service
            // takes effect at the next. After the last service, or with an empty list, no further
            // check is made.
            if (cancellationToken.isCancelled()) {
                // Thrown inside the forEach lambda, so it must be unchecked; it escapes
                // parseReport and generateReport before the directory is created.
                throw new ReportCancelledException(stringResource, cancellationToken);
            }
            service.append(ctx, lookupConfigPath, statusText, fsrMode, settingStore, reportType);
        });


        SystemInfoModelProvider systemInfoModelProvider = new SystemInfoModelProvider(
                objectMapper, stringResource, fileService, lookupConfigPath);
        // Stores null when no OS info is available, so the template must treat "osInfo" as
        // optional.
        ctx.setVariable("osInfo", systemInfoModelProvider.getOsInfo().orElse(null));
        ctx.setVariable("features", systemInfoModelProvider.getFeatures());
        ctx.setVariable("hotFixes", systemInfoModelProvider.getHotFixes());
        ctx.setVariable("systemUpdates", systemInfoModelProvider.getSystemUpdates());
        ctx.setVariable("installedSoftware", systemInfoModelProvider.getInstalledSoftware());
        // Kept in a local because the same disk list feeds the local-selection consolidation
        // below.
        List<WindowsDiskSystemInfoModel> diskInfoModels = systemInfoModelProvider.getDiskInfo();
        ctx.setVariable("diskInfo", diskInfoModels);

        statusText.set(StatusLevel.INFO,
                stringResource.format(
                        "ui.selection.report.preparing.info",
                        stringResource.getString("ui.selection.report.local")));

        LocalSelectionConsolidator localSelectionConsolidator = getLocalSelectionConsolidator(
                selectionReportModelGenerator,
                selectionModelProvider,
                filterProvider,
                diskInfoModels,
                fsrMode, lookupConfigPath);

        ctx.setVariable("localSelections", localSelectionConsolidator);

        // Clearing the cache makes Thymeleaf read and parse the template again on this render
        // instead of reusing a cached copy.
        htmlTemplateEngine.clearTemplateCache();
        // The template name is fixed, so the output always comes from this one English template
        // regardless of locale.
        return htmlTemplateEngine.process("report-template-selection-en.html", ctx);
    }

    private void setImages(Context ctx) throws IOException {
        final Path imageDir = installPath
                .resolve("images")
                .resolve("report");
        // A missing image folder is only logged; the report is still rendered, just without the
        // "images" variable.
        if (!imageDir.toFile().exists()) {
            LOGGER.error(stringResource.getString("selection.report.generation.could.not.locate.image.dir"));
        } else {

            // The stream is closed by try-with-resources, which releases the directory handle even
            // if collecting fails.
            try (Stream<Path> files = fileService.filesStream(imageDir)) {
                // Maps each file name to its Base64-encoded contents so the template can embed the
                // images inline; entries that are not regular files are skipped.
                Map<String, String> images = files
                        .filter(path -> path.toFile().isFile())
                        .collect(Collectors.toMap(path -> path.getFileName().toString(), path -> {
                            try {
                                // Each image is read fully into memory before encoding.
                                return Base64.getEncoder().encodeToString(fileService.readAllBytes(path));
                            } catch (IOException e) {
                                LOGGER.error(stringResource.format("selection.report.generation.could.not.read.image.0", path));
                                // An unreadable image still gets its key, with an empty value, so
                                // lookups by name in the template do not fail.
                                return "";
                            }
                        }));

                ctx.setVariable("images", images);
            }
        }
    }

    private SettingStore getProfilingStore() {
        try {
            // Profiled settings are read from the same config path as the other sections.
            return profileMetaLookup.getModel(lookupConfigPath, fileService);
        } catch (IOException ex) {
            String errorMsg = stringResource.getString("selection.report.generation.profiled.settings.error");
            LOGGER.error(errorMsg, ex);
            // Only the message is passed on; the original IOException is logged on the line above
            // rather than attached as the cause.
            throw new RuntimeException(errorMsg);
        }
    }

    private void createHtmlReport(
            String report,
            Path reportSpecificFolder,
            Instant reportSpecificTime,
            ReportType reportType) throws IOException {
        // Uses the same instant as the folder, and the HTML extension from ReportFormats.
        String reportName = getReportName(reportSpecificTime, brandInformation.getBrandName(), reportType, ReportFormats.HTML.getExtension());
        // CREATE with TRUNCATE_EXISTING overwrites a same-named file, for example a second report
        // of the same type generated within the same second, and writes the text as UTF-8.
        fileService.write(
                reportSpecificFolder.resolve(reportName),
                report.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.CREATE);
    }

    /**
     * Converts a given time and date to a string, so it can be used in the report name.
     *
     * @param instant A specified point in time and date
     * @param brandName The name of the Software Brand
     * @param reportType Type of report to be generated
     * @param extension  The file extension for the Report, e.g. HTML
     * @return A report name.
     */
    static String getReportName(Instant instant,
           String brandName, 
           ReportType reportType, 
           String extension) {
        // Uses the system default zone, as formatDate does, so the name matches the times shown in
        // the report.
        final LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        final DateTimeFormatter reportFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

        // Spaces are removed from the brand name and "HH" is a 24-hour clock. For example, brand
        // "Some Brand" at local time 14:05:09 gives SomeBrand_, then the report type, an
        // underscore, the yyyyMMdd date, _140509, a dot and the extension.
        return MessageFormat.format("{0}_{1}_{2}.{3}",
                brandName.replace(" ",""),
                reportType.getType(),
                localDateTime.format(reportFormatter),
                extension);
    }

    /**
     * Used to generate the list of Local Selections to be included in the Selection Report.
     *
     * @param selectionReportModelGenerator Helper class for selection report data.
     * @param selectionModelProvider        Provides the backup set data.
     * @param filterProvider                Provides the filter data.
     * @param diskSystemInfoModels          The disk information for the current system.
     * @param fsrEnabled                    True if FSR is enabled.
     * @param lookupConfigPath              Location of the config directory.
     * @return The consolidated local selections
     */
    private LocalSelectionConsolidator getLocalSelectionConsolidator(
            SelectionReportModelGenerator selectionReportModelGenerator,
            SelectionModelProvider selectionModelProvider,
            FilterProvider filterProvider,
            List<WindowsDiskSystemInfoModel> diskSystemInfoModels,
            boolean fsrEnabled,
            Path lookupConfigPath) {
        // A new provider is built for every report, carrying the FSR flag and the disk list read
        // earlier; create() does the consolidation.
        final LocalSelectionsReportModelProvider selectionsReportModelProvider = new LocalSelectionsReportModelProvider(
                fileService,
                fsrEnabled,
                selectionReportModelGenerator,
                selectionModelProvider,
                filterProvider,
                diskSystemInfoModels,
                lookupConfigPath);

        return selectionsReportModelProvider.create();
    }
}
