package com.jalvelio.cloud;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Get the version of the java package this application runs in.
 *
 */
@Component
public class JavaPackageVersionProvider {
	
	private static final String JRE_PREFIX = "jre";

	/**
	 * Create a new {@link JavaPackageVersionProvider}.
	 */
	@Autowired
	public JavaPackageVersionProvider() {
	}

	/**
	 * Get java package version.
	 * <p>
	 * This makes at least the assumption that we are deployed using our suggested package folder structure for
	 * Windows/MacOS (single file application) and Linux (DEB/RPM) which include a jre version string in the folder path.
	 * </p>
	 * If available we will first check the property "com.talrotro.jrePackageVersion" for this information as it solves
	 * issues if the package structure changes (as suggested above). If above property is not available we will parse
	 * the "java.home" property (path of current java runtime) for the suggested package folder structure and the jre
	 * version string.
	 * 
	 * @return The java package version or {@code null} if not available.
	 */
	public String getJavaPackageVersion() {
		// A non-empty property takes precedence over any path found under java.home.
		String jrePackageVersion = System.getProperty("com.talrotro.jrePackageVersion");
		if (!Strings.isNullOrEmpty(jrePackageVersion)) {
			return jrePackageVersion;
		}

		// only fallback to path matching if we do not have the property available
		String javaPath = System.getProperty("java.home");
		if (!Strings.isNullOrEmpty(javaPath)) {
			// The first path segment starting with "jre" gives the version after the prefix, e.g.
			// ".../jre17.0.2/bin" yields "17.0.2".
			return getJrePackageDir(Paths.get(javaPath))
					.map(path -> path.getFileName().toString().substring(JRE_PREFIX.length())).orElse(null);
		}
		return null;
	}

	/**
	 * Walks from the given path toward the root; returns empty once the parent is null and no
	 * segment matched.
	 */
	private Optional<Path> getJrePackageDir(Path javaPath) {
		if (javaPath == null) {
			return Optional.empty();
		}

		Path fileName = javaPath.getFileName();
		if (fileName != null && fileName.toString().startsWith(JRE_PREFIX)) {
			return Optional.of(fileName);
		}

		return getJrePackageDir(javaPath.getParent());
	}
}
