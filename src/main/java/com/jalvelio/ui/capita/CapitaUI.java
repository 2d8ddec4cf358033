/*
 * Package-private constants shared by the panels of this package: string keys, view command
 * strings and a fixed colour palette. The class itself is public but has no instance state, and
 * only code in this package can read the fields. All string values are distinct, so no two keys
 * collide when matched by value.
 */
package com.jalvelio.ui.capita;

import java.awt.Color;

public class CapitaUI {
	static final String PROP_SHOW_SIMS_BACKUP_CONFIG = "showBackupConfig";
	static final String PROP_SHOW_SERVER_CONFIG = "showServerConfig";
	static final String PROP_HIDE_SERVER_CONFIG = "hideServerConfig";
	static final String PROP_SHOW_DATABASE_SELECTION = "showDatabaseSelection";
	static final String PROP_SIMS_BACKUP_CATEGORIES = "simsBackupCategories";

	static final String PROP_SIMS_SHARED_PATH = "simsSharedPath";
	static final String PROP_SIMS_DMS_PATH = "simsDmsPath";
	static final String PROP_SIMS_SHARED_PATH_SELECTED = "simsSharedPathSelected";
	static final String PROP_SIMS_DMS_PATH_SELECTED = "simsDmsPathSelected";

	static final String PROP_REPAINT_LEFT_PANEL = "repaintLeftPanel";
	static final String PROP_SAVE_SIMS_CONFIGURATION = "saveSimsConfiguration";
	static final String PROP_SAVE_SIMS_CONFIG_ERR = "saveSimsConfigurationError";
	static final String PROP_RELOAD = "reload";
	static final String PROP_HAS_LICENCE = "hasLicence";
	static final String PROP_HAS_SELECTION = "hasSelection";

	static final String PROP_SIMS_ADD_SERVER = "addSimsServer";
	static final String PROP_SIMS_REMOVE_SERVER = "removeSimsServer";

	/**
	 * Dark grey, RGB 68, 68, 68.
	 */
	static final Color COLOR_GREY = new Color(68, 68, 68);
	/**
	 * Light grey, RGB 204, 204, 204.
	 */
	static final Color COLOR_LIGHT_GREY = new Color(204, 204, 204);
	/**
	 * Orange, RGB 229, 103, 0.
	 */
	static final Color COLOR_ERROR = new Color(229, 103, 0);
	/**
	 * RGB 134, 165, 54.
	 */
	static final Color COLOR_GREEN = new Color(134, 165, 54);

	/**
	 * Three command strings, kept separate from the PROP_ keys above.
	 */
	static final String SHOW_VIEW = "showView";
	static final String HIDE_VIEW = "hideView";
	static final String DISCARD = "discard";

}
