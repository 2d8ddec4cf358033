/*
 * Request body carrying the paths to compare; Jackson refuses a body without "paths", and bean
 * validation, when it runs, requires at least two entries and applies the custom ValueNotEmpty and
 * AbsolutePath checks.
 */
package com.jalvelio.dto.locations;

import com.jalvelio.validation.constraints.AbsolutePath;
import com.jalvelio.validation.constraints.ValueNotEmpty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Size;

import java.util.List;

public class LocationComparisonTransferModel {

    @ValueNotEmpty
    @AbsolutePath
    @Size(min = 2)
    private final List<String> paths;

    @JsonCreator
    public LocationComparisonTransferModel(
            @JsonProperty(value = "paths", required = true) List<String> paths) {
        this.paths = paths;
    }

    public List<String> getPaths() {
        return paths;
    }
}
