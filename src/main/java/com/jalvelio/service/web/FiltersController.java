/*
 * Serves the routes for filters. getFilters reads the model from FilterFeatureService, while each
 * write goes through validate, then isNameTaken, then FilterService. Only after a successful
 * update or removal is every FilterChangeListener called with the filter's id. The writes are
 * synchronized on the controller, so the name check and the write of one request finish before
 * another write starts.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.dto.web.FilterErrorInfo;
import com.jalvelio.dto.web.FilterField;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.WildcardPattern;
import com.jalvelio.service.filters.FilterChangeListener;
import com.jalvelio.service.filters.FilterFeatureService;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterService;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The user's named include/exclude filters. An invalid name or spec answers 422 with a
 * FilterErrorInfo, a name another filter has 409, an unknown id 404. The listeners hear of each
 * filter edited or removed, so the rules that use it follow.
 */
@RestController
public class FiltersController {

    private final FilterService filterService;
    private final FilterFeatureService filterFeatureService;
    private final FilterIO filterIO;
    private final StringResource stringResource;
    /**
     * Every FilterChangeListener bean Spring injects, called in list order.
     */
    private final List<FilterChangeListener> listeners;

    @Autowired
    public FiltersController(FilterService filterService, FilterFeatureService filterFeatureService, FilterIO filterIO,
            StringResource stringResource, List<FilterChangeListener> listeners) {
        this.listeners = listeners;
        this.filterService = filterService;
        this.filterFeatureService = filterFeatureService;
        this.filterIO = filterIO;
        this.stringResource = stringResource;
    }

    @GetMapping("filters")
    public FiltersModel getFilters() {
        return filterFeatureService.getFiltersModel();
    }

    /**
     * @return the filter as registered, with its new rule id
     */
    @PostMapping("filters")
    public synchronized ResponseEntity<?> addFilter(@RequestBody FilterTemplate template) throws IOException {
        // Validation errors answer before the duplicate check, so a blank name gives 422 rather
        // than a conflict; a duplicate answers 409 with no body here, unlike updateFilter.
        Map<FilterField, String> errors = validate(template);
        if (!errors.isEmpty()) {
            return ResponseEntity.unprocessableEntity().body(new FilterErrorInfo(errors));
        }
        if (isNameTaken(template.getName(), null)) {
            return ResponseEntity.status(HttpStatus.CONFLICT).build();
        }
        long id = filterService.addFilter(filterIO.create(template));
        // Reads the stored filter back by its new id, so the answer is what FilterService holds
        // rather than the template; orElseThrow fails if it cannot be found.
        return ResponseEntity.ok(filterIO.convert(filterService.getFilter(id).orElseThrow()));
    }

    @PutMapping("filters/{id}")
    public synchronized ResponseEntity<?> updateFilter(@PathVariable("id") long id, @RequestBody FilterTemplate template)
            throws IOException {
        Map<FilterField, String> errors = validate(template);
        // Only checked when the template is otherwise valid; passing id lets a filter keep its own
        // name, while another filter's name becomes a NAME error answered with 422.
        if (errors.isEmpty() && isNameTaken(template.getName(), id)) {
            errors.put(FilterField.NAME, stringResource.getString("ui.filters.duplicate.name"));
        }
        if (!errors.isEmpty()) {
            return ResponseEntity.unprocessableEntity().body(new FilterErrorInfo(errors));
        }
        // An unknown id is only detected here, so an invalid template sent for an unknown id
        // answers 422, not 404.
        if (!filterService.updateFilter(id, filterIO.create(template))) {
            return ResponseEntity.notFound().build();
        }
        // Listeners run after the update is stored and before the 204 is sent.
        for (FilterChangeListener listener : listeners) {
            listener.notifyFilterChanged(id);
        }
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("filters/{id}")
    public synchronized ResponseEntity<Void> deleteFilter(@PathVariable("id") long id) throws IOException {
        if (!filterService.removeFilter(id)) {
            return ResponseEntity.notFound().build();
        }
        for (FilterChangeListener listener : listeners) {
            listener.notifyFilterRemoved(id);
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * A filter needs a name, and a name filter a pattern that converts; a wildcard pattern needs at
     * least one entry.
     */
    private Map<FilterField, String> validate(FilterTemplate template) {
        Map<FilterField, String> errors = new EnumMap<>(FilterField.class);
        // A null name counts as empty, and so does a name of only spaces.
        if (Strings.nullToEmpty(template.getName()).trim().isEmpty()) {
            errors.put(FilterField.NAME, stringResource.getString("filters.validation.name.required"));
        }
        if (template instanceof NameFilterTemplate) {
            NameFilterTemplate nameTemplate = (NameFilterTemplate) template;
            // Example: a wildcard pattern with the entries "" and "  ", or with no entries at all
            // (allMatch on an empty stream is true), is refused as missing.
            if (nameTemplate.getPattern() == null || (nameTemplate.getPattern() instanceof WildcardPattern
                    && ((WildcardPattern) nameTemplate.getPattern()).getPattern().stream()
                            .allMatch(entry -> Strings.nullToEmpty(entry).trim().isEmpty()))) {
                errors.put(FilterField.SPEC, stringResource.getString("filters.validation.spec.required"));
                // Returns early, so filterIO.create is not tried on a missing pattern and only the
                // required message is reported for SPEC.
                return errors;
            }
        }
        try {
            filterIO.create(template);
        }
        catch (RuntimeException ex) {
            // Any RuntimeException from creating the filter becomes the SPEC message; SPEC is
            // still unset on this path, and the EnumMap keeps the errors in FilterField order.
            errors.put(FilterField.SPEC, stringResource.format("ui.gfp.invalid.filter.0", ex.getMessage()));
        }
        return errors;
    }

    private boolean isNameTaken(String name, Long exceptId) {
        // Compares the trimmed name; callers run this only after validate passed, so name is not
        // null here.
        return filterService.getFilterModel().getFilter(name.trim())
                .filter(filter -> exceptId == null || filter.getId() != exceptId)
                .isPresent();
    }
}
