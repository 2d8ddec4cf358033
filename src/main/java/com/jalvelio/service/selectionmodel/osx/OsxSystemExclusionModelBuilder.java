/*
 * Reads a plist from a fixed system path (or a path injected by tests), parses it as XML, and
 * turns four named string arrays inside its top-level dict into TreePath lists for an
 * OsxSystemExclusionModel. buildModel runs the flow: it checks that the file exists, reads and
 * parses it, and finds the dict. It then calls getPaths once per key; getPaths finds the array
 * after that key and passes it to extractPaths, which filters and parses the entries. Each key's
 * list is filtered against its own override set from ExclusionOverrides. A missing file, a missing
 * dict or an IOException logs a message and yields an empty model, while a missing key empties
 * only that one list.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.utils.XmlParserUtils;
import com.beust.jcommander.internal.Lists;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OsxSystemExclusionModelBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(OsxSystemExclusionModelBuilder.class);
    private final TreePathFactory treePathFactory;
    private final XmlParserUtils xmlParserUtils;
    private final StringResource stringResource;
    /**
     * Location of the plist. The public constructor fixes it to the system path, and the
     * package-private constructor lets tests point it at their own file.
     */
    private final String exclusionSpecPath;

    /**
     * Package-private so tests can supply a different spec location; production callers use the
     * public constructor below.
     */
    @VisibleForTesting
    OsxSystemExclusionModelBuilder(TreePathFactory treePathFactory, XmlParserUtils xmlParserUtils, StringResource stringResource, String exclusionSpecPath) {
        this.treePathFactory = treePathFactory;
        this.xmlParserUtils = xmlParserUtils;
        this.stringResource = stringResource;
        this.exclusionSpecPath = exclusionSpecPath;
    }

    public OsxSystemExclusionModelBuilder(TreePathFactory treePathFactory, XmlParserUtils xmlParserUtils, StringResource stringResource) {
        this(treePathFactory, xmlParserUtils, stringResource, "/System/Library/CoreServices/backupd.bundle/Contents/Resources/StdExclusions.plist");
    }

    public OsxSystemExclusionModel buildModel(ExclusionOverrides exclusionOverrides) {
        try {
            Path exclusionSpec = Paths.get(exclusionSpecPath);
            // A missing spec file is not treated as an error: it only warns and returns an empty
            // model, so callers still get a usable, exclusion-free model.
            if (!Files.exists(exclusionSpec)) {
                LOGGER.warn(stringResource.format("osx.exclusion.spec.not.present"));
                return new OsxSystemExclusionModel();
            }
            // Files.readString decodes as UTF-8 and throws an IOException, which the catch below
            // handles, both on read failure and on malformed input.
            String content = Files.readString(exclusionSpec);

            Element element = xmlParserUtils.parseXml(content);

            final String parentNodeName = "dict";

            //Looks for the top-level dict node of the plist
            Optional<Node> nodeOptional = xmlParserUtils.getChildNode(element, parentNodeName);

            // Without the dict none of the four keys can be looked up, so the whole model falls
            // back to empty.
            if (nodeOptional.isEmpty()) {
                LOGGER.warn(stringResource.format("could.not.parse.osx.system.exclusions.for.0", parentNodeName));
                return new OsxSystemExclusionModel();
            }

            Node node = nodeOptional.get();

            //Builds the model from each excluded-path list in the dict
            return new OsxSystemExclusionModel(
                    getPaths(node, "PathsExcluded", exclusionOverrides.pathsExcludedOverrides),
                    getPaths(node, "ContentsExcluded", exclusionOverrides.contentsExcludedOverrides),
                    getPaths(node, "FileContentsExcluded", exclusionOverrides.fileContentsExcludedOverrides),
                    getPaths(node, "UserPathsExcluded", exclusionOverrides.userPathsExcludedOverrides)
            );
        } catch (IOException e) {
            // The failure is logged with its cause, and an empty model is returned so the caller
            // carries on without system exclusions.
            LOGGER.error(stringResource.format("could.not.parse.osx.system.exclusions"), e);
            return new OsxSystemExclusionModel();
        }
    }

    /**
     * Reads the array that follows the given key in the dict node and returns its paths,
     * leaving out overridden ones. Returns an empty list if no such array is found.
     */
    private List<TreePath> getPaths(Node node, String keyName, Set<String> overrides) {
        Optional<Node> arrayContents = xmlParserUtils.getArrayAfterKey(node, keyName);
        if (arrayContents.isPresent()) {
            return extractPaths(arrayContents.get(), overrides);
        } else {
            // Only this key's category ends up empty; the other three keys are still read by their
            // own getPaths calls.
            LOGGER.warn(stringResource.format("could.not.parse.osx.system.exclusions.for.0", keyName));
            return Collections.emptyList();
        }
    }

    private List<TreePath> extractPaths(Node arrayNode, Set<String> overrides) {
        List<TreePath>  treePaths = Lists.newArrayList();
        NodeList children = arrayNode.getChildNodes();

        //For each child the contents are checked
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);

            if (child.getNodeName().equalsIgnoreCase("string")) {
                String path = child.getTextContent();
                // Empty entries and the bare root "/" are dropped, and overrides are matched by
                // the set's contains on the raw string. Example: entries "/", "",
                // "/private/var/vm" and "/Library/Caches" with overrides {"/Library/Caches"} yield
                // one TreePath, for "/private/var/vm".
                if (!Strings.isNullOrEmpty(path) && !path.equalsIgnoreCase("/") && !overrides.contains(path)) {
                    treePaths.add(treePathFactory.parse(path));
                }
            }
        }
        return treePaths;
    }

    //Paths per exclusion list that are not to be excluded
    public static class ExclusionOverrides {
        /**
         * Each set applies only to the list read for its matching plist key, as buildModel pairs
         * them.
         */
        private final Set<String> pathsExcludedOverrides;
        private final Set<String> contentsExcludedOverrides;
        private final Set<String> fileContentsExcludedOverrides;
        private final Set<String> userPathsExcludedOverrides;

        /**
         * The sets are stored as passed and are consulted later, whenever buildModel runs.
         */
        public ExclusionOverrides(final Set<String> pathsExcludedOverrides, final Set<String> contentsExcludedOverrides, final Set<String> fileContentsExcludedOverrides, final Set<String> userPathsExcludedOverrides) {
            this.pathsExcludedOverrides = pathsExcludedOverrides;
            this.contentsExcludedOverrides = contentsExcludedOverrides;
            this.fileContentsExcludedOverrides = fileContentsExcludedOverrides;
            this.userPathsExcludedOverrides = userPathsExcludedOverrides;
        }
    }
}
