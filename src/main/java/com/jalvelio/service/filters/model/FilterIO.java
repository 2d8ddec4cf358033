/*
 * Reads, writes and converts the filter model. Loading reads bytes through FileService, and
 * Jackson parses them into the FiltersModel DTO. Each FilterTemplate in it then becomes a
 * RegisteredFilter through FilterTemplateConversionVisitor. Saving runs the reverse: each
 * RegisteredFilter becomes a template through FilterConversionVisitor, and the result is
 * serialized to bytes. I/O and parse failures are wrapped in FilterIOException with localized
 * messages. A missing file loads as an empty Optional.
 */
package com.jalvelio.service.filters.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.selection.FilterVisitor;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.PatternConverter;
import com.jalvelio.selection.SchemaPatternConverter;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.FilterTemplateVisitor;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.jalvelio.service.filters.FilterIOException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterIO {
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final StringResource stringResource;

    @Autowired
    public FilterIO(FileService fileService,
                    ObjectMapper objectMapper,
                    StringResource stringResource) {
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.stringResource = stringResource;
    }

    /**
     * The path may be a directory or the model file itself. A parse failure from load(byte[]) is
     * already an IOException, so it is caught below and wrapped a second time.
     */
    public Optional<FilterModel> load(Path path) throws IOException {
        Path modelPath = resolveFilterModelPath(path);
        try {
            byte[] content = fileService.readAllBytes(modelPath);
            return Optional.of(load(content));
        } catch (NoSuchFileException e) {
            return Optional.empty();
        } catch (IOException e) {
            throw new FilterIOException(stringResource.getString("could.not.load.filter.model"), e);
        }
    }

    /**
     * Malformed JSON throws FilterIOException. A template without a rule id fails instead with
     * IllegalStateException from convert, which this catch does not wrap.
     */
    public FilterModel load(byte[] content) throws IOException {
        try {
            return convert(objectMapper.readValue(content, FiltersModel.class));
        } catch (IOException e) {
            throw new FilterIOException(stringResource.getString("could.not.load.filter.model"), e);
        }
    }

    public void save(FilterModel filterModel, Path path) throws IOException {
        Path modelPath = resolveFilterModelPath(path);
        try {
            fileService.write(modelPath, getBytes(filterModel));
        } catch (IOException e) {
            throw new FilterIOException(stringResource.getString("could.not.save.filter.model"), e);
        }
    }

    public byte[] getBytes(FilterModel filterModel) throws IOException {
        try {
            return objectMapper.writeValueAsBytes(convert(filterModel));
        } catch (IOException e) {
            throw new FilterIOException(stringResource.getString("could.not.convert.filter.model"), e);
        }
    }

    /**
     * If two templates share a rule id, the first one read wins, because FilterModel.addFilter
     * keeps an existing entry.
     */
    private FilterModel convert(FiltersModel filtersModel) {
        FilterModel resultModel = new FilterModel();
        filtersModel.getFilters().stream()
                .map(this::convert)
                .collect(Collectors.toList())
                .forEach(resultModel::addFilter);
        return resultModel;
    }

    /**
     * Requires a rule id, which becomes both the registered id and the item filter's own rule id,
     * so both stay equal after loading.
     */
    public RegisteredFilter convert(FilterTemplate filter) {
        FilterTemplateConversionVisitor filterConverter = new FilterTemplateConversionVisitor();
        filter.accept(filterConverter);
        ItemFilter result = filterConverter.getFilter();
        OptionalLong ruleId = filter.getRuleId();
        Preconditions.checkState(ruleId.isPresent(), "ruleId must be present");
        return new RegisteredFilter(ruleId.getAsLong(), filter.getName(), result);
    }

    /**
     * For templates that do not yet have an id; FilterService.addFilter assigns one when the
     * filter is registered.
     */
    public UnregisteredFilter create(FilterTemplate filter) {
        FilterTemplateConversionVisitor filterConverter = new FilterTemplateConversionVisitor();
        filter.accept(filterConverter);
        ItemFilter result = filterConverter.getFilter();
        return new UnregisteredFilter(filter.getName(), result);
    }

    public FiltersModel convert(FilterModel filterModel) {
        return new FiltersModel(convert(filterModel.getFilters()));
    }

    /**
     * One-shot holder: a visit sets result, and getFilter returns and clears it. It throws
     * NullPointerException if no visit set a result. A fresh instance is used per conversion.
     */
    private static class FilterTemplateConversionVisitor implements FilterTemplateVisitor {
        private final SchemaPatternConverter patternConverter = new SchemaPatternConverter();
        ItemFilter result = null;

        ItemFilter getFilter() {
            Preconditions.checkNotNull(result, "filter result not set");
            ItemFilter filter = result;
            result = null;
            return filter;
        }

        @Override
        public void visit(NameFilterTemplate filter) {
            // The pattern must be visited first, so that getPattern returns this filter's
            // converted pattern rather than a previous one.
            filter.getPattern().accept(patternConverter);
            result = new ItemNameFilter(filter.getRuleId(), patternConverter.getPattern(), filter.isRecursive());
        }

        @Override
        public void visit(TimeFilterTemplate filter) {
            result = new ItemTimeFilter(filter.getRuleId(), filter.getTime(), filter.isRecursive());
        }
    }

    /**
     * Reverse direction. The templates built here carry no name or rule id;
     * convert(RegisteredFilter) fills those in afterwards.
     */
    private static class FilterConversionVisitor implements FilterVisitor {
        private final PatternConverter patternConverter = new PatternConverter();
        FilterTemplate result = null;

        FilterTemplate getFilter() {
            Preconditions.checkNotNull(result, "filter result not set");
            FilterTemplate filter = result;
            result = null;
            return filter;
        }

        @Override
        public void visit(ItemNameFilter filter) {
            NameFilterTemplate nameFilterTemplate = new NameFilterTemplate();
            filter.getPattern().accept(patternConverter);
            nameFilterTemplate.setPattern(patternConverter.getPattern());
            nameFilterTemplate.setRecursive(filter.isRecursive());
            result = nameFilterTemplate;
        }

        @Override
        public void visit(ItemTimeFilter filter) {
            TimeFilterTemplate timeFilterTemplate = new TimeFilterTemplate();
            timeFilterTemplate.setTime(filter.getLastModified());
            timeFilterTemplate.setRecursive(filter.isRecursive());
            result = timeFilterTemplate;
        }

        /**
         * Produces the same NameFilterTemplate as ItemNameFilter, and loading maps every
         * NameFilterTemplate to ItemNameFilter.
         */
        @Override
        public void visit(NodeNameFilter filter) {
            NameFilterTemplate nameFilterTemplate = new NameFilterTemplate();
            filter.getPattern().accept(patternConverter);
            nameFilterTemplate.setPattern(patternConverter.getPattern());
            nameFilterTemplate.setRecursive(filter.isRecursive());
            result = nameFilterTemplate;
        }
    }

    private List<FilterTemplate> convert(List<RegisteredFilter> filters) {
        return filters.stream().map(this::convert).collect(Collectors.toList());
    }

    public FilterTemplate convert(RegisteredFilter filter) {
        FilterConversionVisitor filterConverter = new FilterConversionVisitor();
        filter.getItemFilter().accept(filterConverter);
        FilterTemplate result = filterConverter.getFilter();
        result.setName(filter.getName());
        // The rule id written comes from the registered id, not from the item filter.
        result.setRuleId(OptionalLong.of(filter.getId()));
        return result;
    }

    /**
     * Example: "/cfg" resolves to "/cfg/FilterModel.json", while "/cfg/FilterModel.json" is
     * returned unchanged. Path.endsWith compares whole name elements, so "MyFilterModel.json" does
     * not match and gets the model name appended. A root path has no file name and throws.
     */
    private Path resolveFilterModelPath(Path path) {
        Path fileName = path.getFileName();
        if (fileName == null) {
            throw new IllegalStateException("Filters model path contains a null element");
        }

        if (fileName.endsWith(FilterModel.MODEL_NAME)) {
            return path;
        } else {
            return path.resolve(FilterModel.MODEL_NAME);
        }
    }
}
