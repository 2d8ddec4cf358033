package com.jalvelio.service.locations;

import com.talrotro.locations.LocationPathResolver;

/**
 * Resolves the default restore path from the restore default path setting.
 */
interface RestoreDefaultLocation extends LocationPathResolver {

}
