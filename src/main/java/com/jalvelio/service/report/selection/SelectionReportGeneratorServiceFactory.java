/*
 * A Spring component that holds the application-wide collaborators: template engine, file,
 * version, account and string services, install path, FSR feature, JSON mapper and profile lookup.
 * createSelectionReportGeneratorService combines these with the per-report inputs it receives into
 * a new SelectionReportGeneratorService. Every call returns a fresh instance, so report time,
 * config path, cancellation token and status text belong to the report they were passed for. The
 * constructor only stores references; nothing is read until a report is generated.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.app.VersionService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.config.InstallPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.account.AccountInfoProvider;
import com.jalvelio.service.backupset.SelectionModelProvider;
import com.jalvelio.service.exclusion.ExclusionsModelProvider;
import com.jalvelio.service.filters.model.FilterProvider;
import com.jalvelio.service.filters.model.FiltersModelProvider;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.service.report.ReportContextService;
import com.jalvelio.service.schedule.model.ScheduleModelProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.TemplateEngine;

@Component
class SelectionReportGeneratorServiceFactory {
    private final TemplateEngine htmlTemplateEngine;
    private final FileService fileService;
    private final VersionService versionService;
    private final AccountInfoProvider accountInfoProvider;
    private final StringResource stringResource;
    private final InstallPath installPath;
    /**
     * Stored under this name here but passed to the service as its fsrFeature argument.
     */
    private final FsrFeature fsrFeatureService;
    private final ObjectMapper objectMapper;
    private final ProfileMetaLookup profileMetaLookup;


    /**
     * Spring supplies every argument through constructor injection when the component is created.
     */
    @Autowired
    SelectionReportGeneratorServiceFactory(
            TemplateEngine htmlTemplateEngine,
            FileService fileService,
            VersionService versionService,
            AccountInfoProvider accountInfoProvider,
            StringResource stringResource,
            InstallPath installPath,
            FsrFeature fsrFeatureService,
            ObjectMapper objectMapper,
            ProfileMetaLookup profileMetaLookup) {
        this.htmlTemplateEngine = htmlTemplateEngine;
        this.fileService = fileService;
        this.versionService = versionService;
        this.accountInfoProvider = accountInfoProvider;
        this.stringResource = stringResource;
        this.installPath = installPath;
        this.fsrFeatureService = fsrFeatureService;
        this.objectMapper = objectMapper;
        this.profileMetaLookup = profileMetaLookup;
    }

    /**
     * Callers supply the report-specific providers, the context services to run, and the time,
     * config path, token and status text for one report; each call builds an independent service.
     */
    SelectionReportGeneratorService createSelectionReportGeneratorService(
            SelectionModelProvider selectionModelProvider, FiltersModelProvider filtersModelProvider,
            FilterProvider filterProvider,
            ExclusionsModelProvider exclusionsModelProvider,
            ScheduleModelProvider scheduleModelProvider,
            List<ReportContextService> reportContextServices,
            BrandInformation brandInformation,
            Instant reportSpecificTime,
            Path lookupConfigPath,
            CancellationToken cancellationToken,
            StatusText statusText) {
        // Arguments follow the service constructor's parameter order, which differs from this
        // method's; the shared singletons are interleaved with the per-report values.
        return new SelectionReportGeneratorService(
                htmlTemplateEngine,
                selectionModelProvider,
                accountInfoProvider,
                fileService,
                versionService,
                filtersModelProvider,
                exclusionsModelProvider,
                filterProvider,
                scheduleModelProvider,
                brandInformation,
                reportContextServices,
                stringResource,
                installPath,
                reportSpecificTime,
                lookupConfigPath,
                cancellationToken,
                statusText,
                fsrFeatureService,
                objectMapper,
                profileMetaLookup);
    }
}
