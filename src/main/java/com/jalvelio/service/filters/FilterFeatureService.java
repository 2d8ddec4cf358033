/*
 * Publishes the filter model to the metadata mechanism and exposes it as a DTO. metaData
 * serializes the current model through FilterIO into a single item keyed by a tree path built from
 * MODEL_NAME. restoreMetaData passes the incoming map, together with that same path, to
 * MetaDataUtils. Every call goes through FilterService, which reloads the model from disk.
 */
package com.jalvelio.service.filters;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterModel;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.settings.SettingStore;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterFeatureService implements MetaDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterFeatureService.class);

    private final FilterService filterService;
    private final FilterIO filterIO;
    private final TreePathFactory treePathFactory;
    private final StringResource stringResource;
    private final MetaDataUtils metaDataUtils;

    @Autowired
    public FilterFeatureService(FilterService filterService,
                                FilterIO filterIO,
                                TreePathFactory treePathFactory,
                                StringResource stringResource,
                                MetaDataUtils metaDataUtils) {
        this.filterService = filterService;
        this.filterIO = filterIO;
        this.treePathFactory = treePathFactory;
        this.stringResource = stringResource;
        this.metaDataUtils = metaDataUtils;
    }

    /**
     * FilterService reloads from disk here; a missing or unreadable file makes it generate the
     * default filters and try to save them, so this getter can write the model file.
     */
    public FiltersModel getFiltersModel() {
        return filterIO.convert(filterService.getFilterModel());
    }

    @Override
    public boolean isSupported() {
        // Filter support is unconditional, whatever the settings say.
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore settings) {
        return true;
    }

    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        // A serialization failure is logged and yields an empty list, so the metadata export
        // continues without the filter model instead of failing.
        try {
            return Collections.singletonList(new MetaDataItem(
                    treePathFactory.create(FilterModel.MODEL_NAME),
                    filterIO.getBytes(filterService.getFilterModel())));
        } catch (IOException e) {
            String messageTxt = stringResource.format("reading.meta.failed.0.1", FilterModel.MODEL_NAME, e.getMessage());
            LOGGER.error(messageTxt, e);
            return Collections.emptyList();
        }
    }

    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // Uses the same MODEL_NAME tree path as metaData, so the key written on export matches the
        // one looked up on restore.
        metaDataUtils.restoreMeta(metaData, treePathFactory.create(FilterModel.MODEL_NAME));
    }
}
