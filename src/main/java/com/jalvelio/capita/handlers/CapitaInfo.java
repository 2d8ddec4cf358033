/*
 * Shared string constants: three ini file names, followed by keys for directory, database and
 * server settings. The SIMS and FMS variants differ in spelling; for example, the server name key
 * is ServerName for SIMS and Server for FMS.
 */
package com.jalvelio.capita.handlers;

public interface CapitaInfo {

	String SIMS_FILENAME = "SIMS.ini";
	String SIMS_CONNECT_FILENAME = "connect.ini";
	String FMS_CONNECT_FILENAME = "FMSConnect.ini";
	String REDIRECT_PATH_KEY = "REDIRECT";
	String SIMS_DB_ATTACH_KEY = "SIMSSQLAppsDirectory";
	String SIMS_SHARED_DIRECTORY_KEY = "SIMSDirectory";
	String SIMS_DOT_NET_DIRECTORY = "SIMSDotNetDirectory";
	String FMS_CONNECT_Directory = "FinanceDirectory";
	String FMS_DB_ATTACH_KEY = "FMSSQLAppsDirectory";
	String SIMS_DB_NAME_KEY = "DatabaseName";
	String SIMS_SERVER_NAME_KEY = "ServerName";
	String FMS_DB_NAME_KEY = "Database";
	String FMS_SERVER_NAME_KEY = "Server";

}
