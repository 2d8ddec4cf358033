/*
 * Owns the filter model stored in the config directory. There is no cache: every read reloads the
 * file through FilterIO. A missing or unreadable file is replaced by the default filters, which
 * are then saved. Changes follow a load, modify, save sequence, and new ids come from
 * FilterIdGenerator.
 */
package com.jalvelio.service.filters.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.service.features.ConfigurableFeature;
import com.jalvelio.service.filters.FilterIdGenerator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterService implements ConfigurableFeature, FilterModelProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterService.class);
    private final FilterIO filterIO;
    private final FilterIdGenerator filterIdGenerator;
    private final StringResource stringResource;
    private final Path configPath;

    @Autowired
    public FilterService(FilterIO filterIO,
                         FilterIdGenerator filterIdGenerator,
                         StringResource stringResource,
                         ConfigPath configPath) {
        this.filterIO = filterIO;
        this.filterIdGenerator = filterIdGenerator;
        this.stringResource = stringResource;
        // Resolved once at construction; FilterIO appends MODEL_NAME when the path does not
        // already end with it.
        this.configPath = configPath.get();
    }


    @Override
    public FilterModel getFilterModel() {
        FilterModel filterModel;
        try {
            // A missing file yields defaults through orElseGet, and a load error is logged before
            // defaults are built. Both paths try to save the defaults to the same location.
            filterModel = filterIO.load(configPath).orElseGet(this::generateDefault);
        } catch (IOException e) {
            LOGGER.error(stringResource.getString("could.not.load.filter.model"), e);
            filterModel = generateDefault();
        }
        return filterModel;
    }

    @Override
    public void reset() {
        // Rebuilds and saves the defaults; the returned model is not needed.
        generateDefault();
    }

    public FilterModel generateDefault() {
        LOGGER.info(stringResource.getString("generating.default.filters"));
        FilterModel filterModel = new FilterModel();
        // The increment happens before use, so ids run from 1 to 5. Trace: id 0 gives index "1"
        // and id 1, and the loop stops after id reaches 5.
        int id = 0;
        while (id < 5) {
            String index = String.valueOf(++id);
            filterModel.addFilter(
                    createDefaultFilter(id,
                            stringResource.getString("default.filter.name."+ index),
                            stringResource.getString("default.filter.value."+ index)));
        }

        // A save failure is only logged; the defaults are still returned for use.
        try {
            save(filterModel);
        } catch (IOException e) {
            LOGGER.error(stringResource.getString("could.not.generate.default.filters"), e);
        }
        return filterModel;
    }

    private RegisteredFilter createDefaultFilter(long id, String name, String value) {
        // Example: the value "*.tmp;*.bak" gives a pattern with two parts. Default filters are
        // recursive, and their rule id equals their registered id.
        String[] patternParts = value.split(";");
        WildcardPattern pattern = new WildcardPattern(patternParts);
        return new RegisteredFilter(
                id,
                name,
                new ItemNameFilter(
                        OptionalLong.of(id),
                        pattern,
                        true));
    }

    public void save(FilterModel filterModel) throws IOException {
        filterIO.save(filterModel, configPath);
    }

    public long addFilter(UnregisteredFilter filter) throws IOException {
        long id = filterIdGenerator.createId();
        FilterModel filterModel = getFilterModel();
        // The item filter's rule id is set to the new registered id, so the two stay equal.
        filterModel.addFilter(new RegisteredFilter(id, filter.getName(), filter.getItemFilter().ruleId(id)));
        save(filterModel);
        return id;
    }

    /**
     * Loads the model twice, once for the check and once for the edit. An absent id returns false
     * without writing.
     */
    public boolean removeFilter(long id) throws IOException {
        Optional<RegisteredFilter> filter = getFilter(id);
        boolean filterPresent = filter.isPresent();
        if (filterPresent) {
            FilterModel filterModel = getFilterModel();
            filterModel.removeFilter(id);
            save(filterModel);
        }
        return filterPresent;
    }

    public Optional<RegisteredFilter> getFilter(long id) {
        return getFilterModel().getFilter(id);
    }

    /**
     * The filter is removed before adding because addFilter keeps an existing entry with the same
     * id; like a new filter, the edited one keeps its registered id as its rule id.
     */
    public boolean updateFilter(long id, UnregisteredFilter unregisteredFilter) throws IOException {
        FilterModel filterModel = getFilterModel();
        Optional<RegisteredFilter> oldFilter = filterModel.getFilter(id);
        boolean oldFilterPresent = oldFilter.isPresent();
        // Unknown ids leave the file untouched and return false.
        if (oldFilterPresent) {
            filterModel.removeFilter(id);
            filterModel.addFilter(new RegisteredFilter(id, unregisteredFilter.getName(), unregisteredFilter.getItemFilter().ruleId(id)));
            save(filterModel);
        }
        return oldFilterPresent;
    }
}
