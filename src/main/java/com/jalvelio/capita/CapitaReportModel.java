/*
 * Holds a server name and a list of database names, both fixed at construction; the list reference
 * is kept and returned without copying.
 */
package com.jalvelio.capita;

import java.util.List;

public class CapitaReportModel {

	private final String serverName;

	private final List<String> databases;

	public CapitaReportModel(String serverName, List<String> databases) {
		this.serverName = serverName;
		this.databases = databases;
	}

	public String getServerName() {
		return serverName;
	}

	public List<String> getDatabases() {
		return databases;
	}
}
