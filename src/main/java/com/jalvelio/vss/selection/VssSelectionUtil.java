/*
 * Turns the per-feature component editors into built selection models. For each feature it keeps
 * only the components whose selection, taken relative to the mount point, still has inclusion
 * roots.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;

public class VssSelectionUtil {

    public static Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(
            Map<FeatureType, Map<VssWriterComponentId, BasicLayeredSelectionModelEditor>> explicitlyIncludedComponentSelectionModelMap,
            TreePath mountPoint) {
        // Every feature key survives, even when all of its components are filtered out and its
        // inner map ends up empty.
        return explicitlyIncludedComponentSelectionModelMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                                          e -> filter(e.getValue(), mountPoint)));
    }

    private static Map<VssWriterComponentId, BasicSelectionModel> filter(
            Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> editors,
            TreePath mountPoint) {
        // build() runs for every editor, including those dropped afterwards. The keys come from a
        // map, so Collectors.toMap never meets a duplicate here.
        return editors.entrySet()
                .stream()
                .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().build()))
                .filter(e -> e.getValue().getRelativeSelectionModel(mountPoint).hasInclusionRoots())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
