/*
 * Assembles the local selection section of a report. create builds the inclusion, exclusion and
 * filter lists from the local selection model and the filter provider. It then reads the
 * include-local-files-by-default setting from the profile metadata under configPath. When that
 * setting or fsrEnabled is true, it adds each fixed disk that has a drive letter and whose root is
 * not excluded. The disk entries are copies with a separator appended to the drive letter.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.report.SelectionReportWithFiltersModel;
import com.jalvelio.dto.system.WindowsDiskSystemInfoModel;
import com.jalvelio.service.backupset.SelectionModelProvider;
import com.jalvelio.service.filters.model.FilterProvider;
import com.jalvelio.service.system.DriveType;
import com.jalvelio.settings.SettingStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class LocalSelectionsReportModelProvider {

    private final FileService fileService;
    private final boolean fsrEnabled;
    private final SelectionReportModelGenerator selectionReportModelGenerator;
    private final SelectionModelProvider selectionModelProvider;
    private final FilterProvider filterProvider;
    private final List<WindowsDiskSystemInfoModel> diskSystemInfoModels;
    private final Path configPath;

    LocalSelectionsReportModelProvider(FileService fileService,
                                boolean fsrEnabled,
                                SelectionReportModelGenerator selectionReportModelGenerator,
                                SelectionModelProvider selectionModelProvider,
                                FilterProvider filterProvider,
                                List<WindowsDiskSystemInfoModel> diskSystemInfoModels,
                                Path configPath)
    {
        this.fileService = fileService;
        this.fsrEnabled = fsrEnabled;
        this.selectionReportModelGenerator = selectionReportModelGenerator;
        this.selectionModelProvider = selectionModelProvider;
        this.filterProvider = filterProvider;
        this.diskSystemInfoModels = diskSystemInfoModels;
        this.configPath = configPath;
    }

    LocalSelectionConsolidator create()
    {
        SelectionReportWithFiltersModel<String> selectionReportModelWithFilters =
                selectionReportModelGenerator.createSelectionReportModelWithFilters(selectionModelProvider.getLocalSelectionModel(),
                        filterProvider);

        // An IOException while reading the profile metadata is rethrown unchecked, so create fails
        // instead of falling back to a default.
        SettingStore settingStore = getSettingStore(configPath, selectionModelProvider);
        boolean includedByDefault = selectionModelProvider.getDefaultIncludeLocalFilesSetting().getValue(settingStore);

        List<String> exclusions = selectionReportModelWithFilters.getExclusions();
        // Disks are listed when local files are included by default or fsrEnabled is set. The
        // exclusions are the raw paths from the selection model and are compared only against
        // drive roots.
        List<WindowsDiskSystemInfoModel> includedDisks = getIncludedDisks(includedByDefault || fsrEnabled, exclusions);

        return new LocalSelectionConsolidator(
                selectionReportModelWithFilters.getInclusions(),
                exclusions,
                selectionReportModelWithFilters.getIncludedFilters(),
                selectionReportModelWithFilters.getExcludedFilters(),
                includedDisks,
                includedByDefault
        );
    }

    /**
     * Excluded roots are removed first, while drive letters still lack the separator. Then empty
     * letters and non-FIXED drives are dropped. The remaining disks are copied with the separator
     * added. Example on Windows: letter "C:" is matched as "C:\", so the exclusion "C:\Users"
     * keeps drive C but "C:\" removes it.
     */
    private List<WindowsDiskSystemInfoModel> getIncludedDisks(boolean includeAll, List<String> exclusions)
    {
        if (!includeAll)
            return Collections.emptyList();

        Stream<WindowsDiskSystemInfoModel> includedDisks = filterExcludedDisks(exclusions);
        Stream<WindowsDiskSystemInfoModel> includedValidDisks = filterDisks(includedDisks);
        return includedValidDisks.map(this::formatDriveLetter).collect(Collectors.toList());
    }

    private SettingStore getSettingStore(Path path, SelectionModelProvider selectionModelProvider)
    {
        try {
            return selectionModelProvider.getProfileMetaLookup().getModel(path, fileService);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private Stream<WindowsDiskSystemInfoModel> filterExcludedDisks(List<String> excludedPaths)
    {
        // contains is an exact string match, so any difference in case or spelling between the
        // exclusion and the drive root keeps the disk.
        return diskSystemInfoModels.stream().filter(disk -> !excludedPaths.contains(disk.getDriveLetter().concat(File.separator)));
    }

    private Stream<WindowsDiskSystemInfoModel> filterDisks(Stream<WindowsDiskSystemInfoModel> diskStream)
    {
        return diskStream
                .filter(disk -> !disk.getDriveLetter().isEmpty())
                .filter(disk -> disk.getDriveType().equals(DriveType.FIXED.name()));
    }

    /**
     * Returns a new model instead of changing the original, copying every field and changing only
     * the drive letter.
     */
    private WindowsDiskSystemInfoModel formatDriveLetter(WindowsDiskSystemInfoModel model)
    {
        String formattedLetter = model.getDriveLetter().concat(File.separator);
        return new WindowsDiskSystemInfoModel(model.getName(), model.getLabel(), formattedLetter,
                model.getCapacityBytes(), model.getFreeSpaceBytes(), model.getFileSystem(), model.isBootVolume(),
                model.isSystemVolume(), model.getDriveType());
    }
}
