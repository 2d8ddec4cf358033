/*
 * Turns the VSS writer exclusion setting into pairs of tree paths, one keyed by writer name and
 * one keyed by writer class id. The setting is parsed into name paths, and the writer name in each
 * is looked up in the VSS tree model. That element is then swapped for the writer's UUID string.
 * Paths whose writer cannot be resolved are logged and dropped, so the result can be shorter than
 * the setting.
 */
package com.jalvelio.service;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.VssWriterExclusionSetting;
import com.jalvelio.shared.utils.SettingUtils;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeModelProvider;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VssWriterExclusionPathCalculator {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(VssWriterExclusionPathCalculator.class);

  public static List<VssWriterPath> getExcludePaths(
      StringResource stringResource,
      SettingStore settingStore,
      TreePathFactory treePathFactory,
      VssWriterExclusionSetting setting,
      VssTreeModelProvider vssTreeModelProvider) {

    String value = setting.getValue(settingStore);
    // A null or empty setting returns at once, before the tree model is fetched.
    if (Strings.isNullOrEmpty(value)) {
      return Collections.emptyList();
    }

    int writerPathIndex = 1;
    // The model is fetched once and reused for every path in the stream.
    VssTreeModel vssTreeModel = vssTreeModelProvider.getVssTreeModel();
    return SettingUtils.getTreePaths(treePathFactory, value).stream()
        .map(writerNamePath -> {
          // elementAt counts from 1, so a path with one element already holds the writer name.
          if (writerNamePath.getElementCount() >= 1) {
            String writerName = writerNamePath.elementAt(writerPathIndex).getName();
            Optional<UUID> writerClassId = vssTreeModel.findWriterIdByName(writerName);
            if (writerClassId.isPresent()) {
              // Only the writer element changes; a name path like MyWriter/component becomes
              // <class-id>/component, with the later elements kept as they are.
              TreePath writerIdPath = writerNamePath.replace(writerClassId.get().toString(),
                  writerPathIndex);
              return new VssWriterPath(writerIdPath, writerNamePath);
            }
          }
          // Reached for an empty path or an unknown writer name; the null returned here is removed
          // by the filter below.
          LOGGER.warn(stringResource.format("could.not.find.name.for.writer.0",
              writerNamePath.getDisplayPath(File.separator)));
          return null;
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Holds the id-based and the name-based form of the same excluded entry, so callers can match by
   * id and still show the readable name.
   */
  public static class VssWriterPath {

    private final TreePath idPath;
    private final TreePath namePath;

    VssWriterPath(TreePath idPath, TreePath namePath) {
      this.idPath = idPath;
      this.namePath = namePath;
    }

    public TreePath getIdPath() {
      return idPath;
    }

    public TreePath getNamePath() {
      return namePath;
    }
  }
}
