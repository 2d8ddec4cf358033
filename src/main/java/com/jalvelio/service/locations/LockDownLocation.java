/*
 * Resolves the path of a fixed properties file inside the configuration directory given by
 * ConfigPath, as a Spring component marked deprecated.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.ConfigPath;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class LockDownLocation {
	public static final String FILENAME = "system2.properties";
	private final ConfigPath configPath;

	@Autowired
	public LockDownLocation(ConfigPath configPath) {
		this.configPath = configPath;
	}

	public Path getPath() {
		return this.configPath.resolve(FILENAME);
	}
}
