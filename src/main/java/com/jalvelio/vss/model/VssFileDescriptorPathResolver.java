/*
 * Converts a raw VSS file descriptor path string into a TreePath. resolve expands %NAME%
 * environment variables and prefixes a path rooted at system32 with the systemRoot variable. It
 * then strips one surrounding quote at each end and parses the result, dropping empty segments.
 * Finally it hands the TreePath to the SpecialPathResolver. All environment lookups go through the
 * SystemService.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VssFileDescriptorPathResolver implements VssPathResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(VssFileDescriptorPathResolver.class);
    private final SystemService service;
    private final TreePathFactory treePathFactory;
    private final SpecialPathResolver specialPathResolver;

    public VssFileDescriptorPathResolver(SystemService service, TreePathFactory treePathFactory, SpecialPathResolver specialPathResolver) {
        this.service = service;
        this.treePathFactory = treePathFactory;
        this.specialPathResolver = specialPathResolver;
    }

    @Override
    public TreePath resolve(String path) {
        Preconditions.checkNotNull(path, "path should not be null");

        // Expansion runs first, so a variable that yields a system32-rooted path is still fixed;
        // quotes are removed last. An empty result becomes the empty TreePath instead of being
        // parsed.
        String expandedPath = removeQuotes(fixInvalidRoot(expandPath(path)));
        TreePath treePath = expandedPath.isEmpty()
                ? treePathFactory.create()
                : treePathFactory.parse(expandedPath).removeAll("");

        return specialPathResolver.resolve(treePath);
    }

    /**
     * Removes at most one quote from each end. Quotes elsewhere stay in the path, and their
     * presence is only logged at debug level.
     */
    private String removeQuotes(String path) {
        if(LOGGER.isDebugEnabled() && path.contains("\"")) {
            LOGGER.debug(String.format("vss path contained invalid quotes '%s'", path));
        }

        if (path.startsWith("\"")) {
            path = path.substring(1);
        }

        if (path.endsWith("\"")) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    /**
     * The prefix test is case-insensitive. For example, on Windows, system32\drivers with
     * systemRoot set to C:\Windows becomes C:\Windows\system32\drivers.
     */
    String fixInvalidRoot(String path) {
        if (path.toLowerCase().startsWith("system32")) {
            LOGGER.debug("Encountered path with system32 as root, prepending %systemRoot% to '{}'", path);
            String systemRootVariableName = "systemRoot";
            return service.getEnvironmentVariable(systemRootVariableName) + File.separatorChar + path;
        }

        return path;
    }

    /**
     * A path with no % is returned as is.
     */
    String expandPath(String path) {
        int firstIndex = path.indexOf("%");

        if (firstIndex == -1) {
            return path;
        }

        return expandPath(path, firstIndex);
    }

    /**
     * Looks for the closing % after firstIndex. An empty name (%%), or a variable that is unset or
     * empty, leaves the text in place and continues from the closing %, which is then tried as an
     * opening one; for 50%%TEMP% the scan skips %% and expands TEMP. After a substitution, every
     * occurrence of that %NAME% is replaced and scanning restarts from the start of the string.
     */
    private String expandPath(String path, int firstIndex) {
        int secondIndex = path.indexOf("%", firstIndex + 1);
        if (secondIndex == -1) {
            return path;
        }

        String variableName = path.substring(firstIndex + 1, secondIndex);
        if (variableName.isEmpty()) {
            return expandPath(path, secondIndex);
        }

        String variableValue = service.getEnvironmentVariable(variableName);
        if (Strings.isNullOrEmpty(variableValue)) {
            return expandPath(path, secondIndex);
        }

        return expandPath(path.replace("%" + variableName + "%", variableValue));
    }


}
