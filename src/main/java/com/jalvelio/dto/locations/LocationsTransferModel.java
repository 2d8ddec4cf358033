/*
 * Request body mapping each location type to its location settings; Jackson requires the locations
 * property, and validation, when applied, rejects a null map and runs the custom MapNotEmpty
 * check.
 */
package com.jalvelio.dto.locations;

import com.jalvelio.common.locations.LocationType;
import com.jalvelio.validation.constraints.MapNotEmpty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

public class LocationsTransferModel {

    @NotNull
    @MapNotEmpty
    private final Map<LocationType, LocationModel> locations;

    @JsonCreator
    public LocationsTransferModel(
            @JsonProperty(value = "locations", required = true) Map<LocationType, LocationModel> locations) {
        this.locations = locations;
    }

    @Override
    public String toString() {
        return "LocationsTransferModel{" +
                "locations=" + locations +
                '}';
    }

    public Map<LocationType, LocationModel> getLocations() {
        return locations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationsTransferModel that = (LocationsTransferModel) o;
        // Delegates to the map, so two models with the same entries are equal whichever Map
        // implementation holds them; a null map makes both equals and hashCode throw
        // NullPointerException.
        return locations.equals(that.locations);
    }

    @Override
    public int hashCode() {
        return locations.hashCode();
    }
}
