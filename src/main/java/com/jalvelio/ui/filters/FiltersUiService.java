/*
 * Converts between the server's filter templates, reached through the REST service, and the
 * editor's FilterUiModel entries, and keeps the shared FiltersUiModel in step after each call.
 * Loading visits each template and keeps only name filters that have a wildcard pattern and a rule
 * id. Create and update build a case-insensitive, recursive wildcard name template from the typed
 * name and spec. They turn the expected HTTP error replies (409 on create, 404 on update, 422 on
 * both) into an EditResponse with errors and rethrow other client errors as runtime exceptions.
 * Delete removes the server entry before the local one.
 */
package com.jalvelio.ui.filters;

import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.dto.web.FilterErrorInfo;
import com.jalvelio.dto.web.FilterField;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.SchemaPatternConverter;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.FilterTemplateVisitor;
import com.jalvelio.selection.schema.InvertedPattern;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.PatternVisitor;
import com.jalvelio.selection.schema.RegexPattern;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.jalvelio.selection.schema.WildcardPattern;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiText;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

@Component
public class FiltersUiService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FiltersUiService.class);

    private final FiltersUiModel model;
    private final RestService restService;
    private final ObjectMapper objectMapper;

    @Autowired
    public FiltersUiService(FiltersUiModel model, RestService restService, ObjectMapper objectMapper)
    {
        this.model = model;
        this.restService = restService;
        this.objectMapper = objectMapper;
    }

    public List<FilterUiModel> getModel()
    {
        // Fetches all filters from the filters endpoint and passes them to loadModel, which also
        // refreshes the shared model.
        FiltersModel filtersModel = restService.getForObject("filters", FiltersModel.class);
        return loadModel(filtersModel);
    }

    public List<FilterUiModel> loadModel(FiltersModel filtersModel)
    {
        List<FilterUiModel> list = Lists.newArrayList();
        for (FilterTemplate template : filtersModel.getFilters())
        {
            toFilterUiModel(template).ifPresent(list::add);
        }
        // The shared model is replaced as a whole, so filters missing from the reply disappear;
        // the list returned is sorted by name, not in server order.
        model.setFilters(list);

        return model.getFilters();
    }

    void delete(FilterUiModel filter)
    {
        // If the server call throws, the local model keeps the entry.
        restService.delete("filters/{id}", filter.getId());
        model.remove(filter);
    }

    private NameFilterTemplate createTemplate(OptionalLong ruleId, String name, String spec)
    {
        WildcardPattern wildcard = new WildcardPattern();
        wildcard.setCaseSensitive(false);
        // The spec is split on newlines, semicolons and commas, and empty parts are dropped:
        // "*.tmp;\n*.bak," gives the two patterns *.tmp and *.bak. Parts are not trimmed, so
        // spaces stay part of a pattern.
        wildcard.getPattern().addAll(Splitter.on(CharMatcher.anyOf("\n;,")).omitEmptyStrings().splitToList(spec));

        NameFilterTemplate template = new NameFilterTemplate();
        template.setRuleId(ruleId);
        // Only the name is trimmed of whitespace.
        template.setName(CharMatcher.whitespace().trimFrom(name));
        template.setRecursive(true);
        template.setPattern(wildcard);

        return template;
    }

    private com.jalvelio.selection.Pattern convertTemplatePattern(com.jalvelio.selection.schema.Pattern pattern)
    {
        // A new converter is used per call because it holds the converted pattern after visiting.
        SchemaPatternConverter converter = new SchemaPatternConverter();
        pattern.accept(converter);

        return converter.getPattern();
    }

    private ItemNameFilter convertTemplateToFilter(NameFilterTemplate template)
    {
        com.jalvelio.selection.Pattern pattern = convertTemplatePattern(template.getPattern());

        return new ItemNameFilter(template.getRuleId(), pattern, template.isRecursive());
    }

    public EditResponse create(String name, String spec)
    {
        // No rule id is sent here; the id comes back in the stored template the server returns.
        NameFilterTemplate template = createTemplate(OptionalLong.empty(), name, spec);

        try
        {
            ResponseEntity<FilterTemplate> entity = restService.postForEntity("filters", template, FilterTemplate.class);
            FilterTemplate body = entity.getBody();
            // A reply with no body falls through to the exception after the catch block.
            if (body != null)
            {
                Optional<FilterUiModel> result = toFilterUiModel(body);
                FilterUiModel filter = result.get();
                model.put(filter);
                return new EditResponse(filter, Collections.emptyMap());
            }
        }
        catch (HttpClientErrorException ex)
        {
            LOGGER.error("Could not create filter", ex);
            // 409 Conflict is reported as a duplicate-name error on the name field.
            if (ex.getStatusCode() == HttpStatus.CONFLICT)
            {
                Map<EditResponse.Field, UiText> errors = Maps.newHashMap();
                errors.put(EditResponse.Field.NAME, UiText.resource("ui.filters.duplicate.name"));

                return new EditResponse(null, errors);
            }

            if (ex.getStatusCode() == HttpStatus.UNPROCESSABLE_ENTITY)
            {
                return parseErrorInfo(ex);
            }

            // Other client errors are rethrown as a runtime exception that carries only the status
            // text.
            throw new RuntimeException(ex.getStatusCode().toString());
        }

        LOGGER.error("Could not create filter");
        throw new RuntimeException("Could not create filter");
    }

    public EditResponse update(long ruleId, String name, String spec)
    {
        NameFilterTemplate template = createTemplate(OptionalLong.of(ruleId), name, spec);

        try
        {
            // The put returns nothing, so the local entry is rebuilt from the typed name, the spec
            // and the template just sent, and replaces the entry with the same id.
            restService.put("filters/{id}", template, ruleId);
            FilterUiModel filter = new FilterUiModel(ruleId, name, spec, convertTemplateToFilter(template));
            model.put(filter);
            return new EditResponse(filter, Collections.emptyMap());
        }
        catch (HttpClientErrorException ex)
        {
            LOGGER.error("Could not create filter", ex);
            // 404 means the filter is no longer on the server; it is shown as a general problem,
            // not a field error.
            if (ex.getStatusCode() == HttpStatus.NOT_FOUND)
            {
                Map<EditResponse.Field, UiText> errors = Maps.newHashMap();
                errors.put(EditResponse.Field.GENERIC, UiText.resource("ui.filters.not.found"));

                return new EditResponse(null, errors);
            }

            if (ex.getStatusCode() == HttpStatus.UNPROCESSABLE_ENTITY)
            {
                return parseErrorInfo(ex);
            }

            throw new RuntimeException(ex.getStatusCode().toString());
        }
    }

    private EditResponse parseErrorInfo(HttpClientErrorException ex)
    {
        try
        {
            // A 422 body is read as FilterErrorInfo, which maps fields to messages. NAME and SPEC
            // go to their own fields and any other field goes to the general error. The server's
            // messages are shown as literal text, not as resource keys.
            FilterErrorInfo info = objectMapper.readValue(ex.getResponseBodyAsString(), FilterErrorInfo.class);
            Map<EditResponse.Field, UiText> errors = Maps.newHashMap();
            for (Map.Entry<FilterField, String> entry : info.getErrors().entrySet())
            {
                switch (entry.getKey())
                {
                case NAME:
                    errors.put(EditResponse.Field.NAME, UiText.literal(entry.getValue()));
                    break;

                case SPEC:
                    errors.put(EditResponse.Field.SPEC, UiText.literal(entry.getValue()));
                    break;

                default:
                    errors.put(EditResponse.Field.GENERIC, UiText.literal(entry.getValue()));
                    break;
                }
            }

            return new EditResponse(null, errors);
        }
        catch (IOException e)
        {
            // An error body that cannot be read falls back to a runtime exception carrying the
            // status.
            throw new RuntimeException(ex.getStatusCode().toString());
        }
    }

    private Optional<FilterUiModel> toFilterUiModel(FilterTemplate template)
    {
        // The visitor methods return nothing, so the result is collected in a holder that stays
        // empty unless a supported template is visited.
        AtomicReference<FilterUiModel> result = new AtomicReference<>();
        template.accept(new FilterTemplateVisitor()
        {
            @Override
            public void visit(NameFilterTemplate subject)
            {
                subject.getPattern().accept(new PatternVisitor()
                {
                    // Inverted and regex patterns, like time templates below, produce no entry, so
                    // the editor never shows them.
                    @Override
                    public void visit(InvertedPattern pattern)
                    {

                    }

                    @Override
                    public void visit(WildcardPattern pattern)
                    {
                        // A template without a rule id produces no entry. The spec is the pattern
                        // list joined by newlines, so editing and saving it splits it back into
                        // the same patterns in createTemplate.
                        template.getRuleId().ifPresent(id -> {
                            ItemNameFilter filter = convertTemplateToFilter(subject);
                            result.set(new FilterUiModel(id, template.getName(), Joiner.on('\n').join(pattern.getPattern()), filter));
                        });
                    }

                    @Override
                    public void visit(RegexPattern pattern)
                    {

                    }
                });
            }

            @Override
            public void visit(TimeFilterTemplate subject)
            {

            }
        });

        return Optional.ofNullable(result.get());
    }
}
