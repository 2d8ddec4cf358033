/*
 * Joins setting a location with resolving it, as DataLocationIO needs.
 */
package com.jalvelio.service.locations;

interface LocationSettingIO extends LocationSettingSetter, com.talrotro.locations.LocationPathResolver {

}
