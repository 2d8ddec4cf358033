/*
 * Turns the configured filter templates into flat DefinedFilterReportModel rows for the report,
 * one row per template, in the same order. create gets the filters from the provider and runs a
 * fresh FilterVisitor on each template. A name filter hands its pattern to NamePatternVisitor,
 * which unwraps an inverted pattern by visiting the inner pattern and setting the inverse flag. A
 * time filter becomes a TIME row with the time as text and inverse false.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.dto.report.DefinedFilterReportModel;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.FilterTemplateVisitor;
import com.jalvelio.selection.schema.InvertedPattern;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.PatternVisitor;
import com.jalvelio.selection.schema.RegexPattern;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.jalvelio.selection.schema.WildcardPattern;
import com.jalvelio.service.filters.model.FiltersModelProvider;

import java.util.List;
import java.util.stream.Collectors;

public class FilterReportModelGenerator {

    private final FiltersModelProvider filtersModelProvider;

    public FilterReportModelGenerator(FiltersModelProvider filtersModelProvider) {
        this.filtersModelProvider = filtersModelProvider;
    }

    public List<DefinedFilterReportModel> create() {
        List<FilterTemplate> filters = filtersModelProvider.getFiltersModel().getFilters();

        return filters.stream().map(f -> {
            // A new visitor for each template keeps the state of one filter from carrying over
            // into the next row.
            FilterVisitor filterVisitor = new FilterVisitor();
            f.accept(filterVisitor);
            return filterVisitor.filter;
        }).collect(Collectors.toList());
    }

    private class FilterVisitor implements FilterTemplateVisitor {

        private DefinedFilterReportModel filter;

        @Override
        public void visit(final NameFilterTemplate filter) {
            NamePatternVisitor visitor = new NamePatternVisitor();
            filter.getPattern().accept(visitor);
            // The pattern, inverse and type fields are read after accept returns, so they hold
            // whatever the pattern's visit method set.
            this.filter = new DefinedFilterReportModel(filter.getName(), visitor.pattern, visitor.inverse, visitor.type);
        }

        @Override
        public void visit(final TimeFilterTemplate filter) {
            this.filter = new DefinedFilterReportModel(
                    filter.getName(),
                    String.valueOf(filter.getTime()),
                    false, DefinedFilterReportModel.FilterType.TIME);
        }
    }

    private class NamePatternVisitor implements PatternVisitor {

        private String pattern;
        private DefinedFilterReportModel.FilterType type;
        private boolean inverse = false;

        @Override
        public void visit(InvertedPattern subject) {
            NamePatternVisitor visitor = new NamePatternVisitor();
            subject.getPattern().accept(visitor);
            this.pattern = visitor.pattern;
            this.inverse = true;
            this.type = visitor.type;
        }

        @Override
        public void visit(final WildcardPattern subject) {
            // Several wildcards go into one string joined by commas with no spaces, e.g. ["*.tmp",
            // "*.log"] becomes "*.tmp,*.log".
            this.pattern = String.join(",", subject.getPattern());
            this.type = DefinedFilterReportModel.FilterType.WILDCARD;
        }

        @Override
        public void visit(final RegexPattern subject) {
            this.pattern = subject.getRegex();
            this.type = DefinedFilterReportModel.FilterType.REGEX;
        }
    }

}
