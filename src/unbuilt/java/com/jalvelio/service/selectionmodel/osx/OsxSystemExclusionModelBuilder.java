/*
 * Reads the macOS standard exclusions plist and turns it into an OsxSystemExclusionModel.
 * buildModel reads the file, parses it as XML and takes its dict child. For each of four keys, it
 * collects the string entries of the array after that key as tree paths. A missing file, an
 * unreadable file or a missing dict yields an all-empty model. A missing key yields an empty list
 * for that key only.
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
  private final String exclusionSpecPath;

  /**
   * Test-visible constructor that lets the spec location point elsewhere; the public constructor
   * uses the fixed system path.
   */
  @VisibleForTesting OsxSystemExclusionModelBuilder(TreePathFactory treePathFactory, XmlParserUtils xmlParserUtils,
      StringResource stringResource, String exclusionSpecPath) {
    this.treePathFactory = treePathFactory;
    this.xmlParserUtils = xmlParserUtils;
    this.stringResource = stringResource;
    this.exclusionSpecPath = exclusionSpecPath;
  }

  public OsxSystemExclusionModelBuilder(TreePathFactory treePathFactory, XmlParserUtils xmlParserUtils,
      StringResource stringResource) {
    this(treePathFactory, xmlParserUtils, stringResource, "/System/Library/CoreServices/backupd.bundle/Contents/Resources/StdExclusions.plist");
  }

  public OsxSystemExclusionModel buildModel() {
    try {
      Path exclusionSpec = Paths.get(exclusionSpecPath);
      // This is checked before reading, so a host without the spec logs a warning and never
      // reaches the error path in the catch.
      if (!Files.exists(exclusionSpec)) {
        LOGGER.warn(stringResource.format("osx.exclusion.spec.not.present"));
        return new OsxSystemExclusionModel();
      }
      // Files.readString decodes as UTF-8; read and decode failures are IOExceptions, which fall
      // to the catch and yield an empty model.
      String content = Files.readString(exclusionSpec);

      Element element = xmlParserUtils.parseXml(content);
      String parentNodeName = "dict";
      Optional<Node> nodeOptional = xmlParserUtils.getChildNode(element, parentNodeName);
      if (nodeOptional.isEmpty()) {
        LOGGER.warn(stringResource.format("could.not.parse.osx.system.exclusions.for.0", parentNodeName));
        return new OsxSystemExclusionModel();
      }
      Node node = nodeOptional.get();
      return new OsxSystemExclusionModel(getPaths(node, "PathsExcluded"), getPaths(node, "ContentsExcluded"),
          getPaths(node, "FileContentsExcluded"), getPaths(node, "UserPathsExcluded"));
    } catch (IOException e) {
      LOGGER.error(stringResource.format("could.not.parse.osx.system.exclusions"), e);
      return new OsxSystemExclusionModel();
    }
  }

  private List<TreePath> getPaths(Node node, String keyName) {
    Optional<Node> arrayContents = xmlParserUtils.getArrayAfterKey(node, keyName);
    if (arrayContents.isPresent()) {
      return extractPaths(arrayContents.get());
    }
    LOGGER.warn(stringResource.format("could.not.parse.osx.system.exclusions.for.0", keyName));
    return Collections.emptyList();
  }

  private List<TreePath> extractPaths(Node arrayNode) {
    List<TreePath> treePaths = Lists.newArrayList();
    NodeList children = arrayNode.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Other children, such as whitespace text nodes between elements, are ignored; the tag-name
      // test ignores case.
      if (child.getNodeName().equalsIgnoreCase("string")) {
        String path = child.getTextContent();
        // Empty entries and the bare root "/" are skipped, so this list never excludes the root
        // itself.
        if (!Strings.isNullOrEmpty(path) && !path.equalsIgnoreCase("/")) {
          treePaths.add(treePathFactory.parse(path));
        }
      }
    }
    return treePaths;
  }
}
