/*
 * Names the backup set file that BackupSetLocationImpl resolves through ConfigPath.
 */
package com.jalvelio.service.locations;

public interface BackupSetLocation extends com.talrotro.locations.LocationPathResolver {

    String LOCATION_NAME = "backupset.xml";

}
