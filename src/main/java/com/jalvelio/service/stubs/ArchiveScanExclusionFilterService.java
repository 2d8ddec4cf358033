/*
 * Builds the scan filter used during archiving from two sources of excluded paths. Paths from the
 * archiving scan exclusion setting go into the User layer of a layered selection model, and the
 * temp folder under SYSTEMROOT goes into the System layer. createScanFilter logs a warning for
 * each user path, builds the model and wraps it in ScanEntrySelectionFilter. That visitor consults
 * the model only for nodes, so node visits are the only ones that can return false.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ArchivingScanExclusionSetting;
import com.jalvelio.shared.utils.SettingUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchiveScanExclusionFilterService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveScanExclusionFilterService.class);

    private final ArchivingScanExclusionSetting archivingScanExclusionSetting;
    private final SettingStore settingStore;
    private final TreePathFactory treePathFactory;
    private final StringResource stringResource;
    private final SystemService systemService;

    @Autowired
    public ArchiveScanExclusionFilterService(
            final ArchivingScanExclusionSetting archivingScanExclusionSetting,
            final SettingStore settingStore,
            final TreePathFactory treePathFactory,
            final StringResource stringResource,
            final SystemService systemService
    ) {
        this.archivingScanExclusionSetting = archivingScanExclusionSetting;
        this.settingStore = settingStore;
        this.treePathFactory = treePathFactory;
        this.stringResource = stringResource;
        this.systemService = systemService;
    }

    /**
     * Reads the setting on every call, so each new filter reflects the value stored at that
     * moment; the editor is local and only the built model is kept.
     */
    BooleanScanEntryVisitor createScanFilter() {
        // If this list is empty, no warnings are logged and the User layer stays empty, leaving at
        // most the system temp rule.
        final List<TreePath> paths = SettingUtils.getTreePaths(
                this.treePathFactory,
                this.archivingScanExclusionSetting.getValue(this.settingStore));

        final BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();
        paths.forEach(path -> {
            // The display path uses the platform file separator, so the warning shows the path in
            // native form.
            LOGGER.warn(stringResource.format("archiving.will.not.scan.0.due.to.a.user.override",
                    new Object[] { path.getDisplayPath(File.separator) }));
            selectionModelEditor.getLayerEditor(Authority.User).includeNode(path);
        });

        // When SYSTEMROOT is unset, the System layer gets no entry and the filter rests on user
        // paths alone.
        final String systemRoot = systemService.getEnvironmentVariable("SYSTEMROOT");
        if (systemRoot != null) {
            // Path.of joins the root and "temp" with the platform separator, and toAbsolutePath
            // resolves a relative root against the working directory before the string is parsed
            // into a tree path.
            final Path tempPath = Path.of(systemRoot, "temp");
            selectionModelEditor.getLayerEditor(Authority.System).includeNode(treePathFactory.parse(tempPath.toAbsolutePath().toString()));
        }

        return new ScanEntrySelectionFilter(selectionModelEditor.build());
    }

    /**
     * Visitor whose answer is false only for a ScanNode that the model reports as
     * InclusionResult.Yes, meaning its path matched one of the exclusion entries.
     */
    static class ScanEntrySelectionFilter implements BooleanScanEntryVisitor {

        private final BasicSelectionModel selectionModel;

        ScanEntrySelectionFilter(final BasicSelectionModel selectionModel) {
            this.selectionModel = selectionModel;
        }


        /**
         * Items, errors, links, listing boundaries and node ends are never filtered here; every
         * non-node visit returns true.
         */
        @Override
        public boolean visit(final ScanItem item) {
            return true;
        }

        @Override
        public boolean visit(final ScanNode node) {
            // Any InclusionResult other than Yes yields true, so only a definite match rejects the
            // node.
            return this.selectionModel.isIncluded(new SelectionNode(node.getPath())) != InclusionResult.Yes;
        }

        @Override
        public boolean visit(final ScanError error) {
            return true;
        }

        @Override
        public boolean visit(final ScanNodeLink nodeLink) {
            return true;
        }

        @Override
        public boolean visit(final ScanNodeListingStart nodeListingStart) {
            return true;
        }

        @Override
        public boolean visit(final ScanNodeListingEnd nodeListingEnd) {
            return true;
        }

        @Override
        public boolean visit(final ScanNodeEnd nodeEnd) {
            return true;
        }
    }

}
