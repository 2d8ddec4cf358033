/*
 * Supplies the Spring converter that turns a locations transfer request into a MoveLocationsModel.
 */
package com.jalvelio.service.locations;

import com.jalvelio.dto.locations.LocationsTransferModel;

import org.springframework.core.convert.converter.Converter;

public interface MoveLocationsModelConverterFactory {
	Converter<LocationsTransferModel, MoveLocationsModel> dtoToMoveLocationsModelConverter();
}
