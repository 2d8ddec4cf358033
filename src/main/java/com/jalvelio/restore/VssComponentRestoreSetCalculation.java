/*
 * Builds the VSS component restore set by keying every component by a tree path and matching
 * components across inputs by those paths. The components of the backup tree, the selected root
 * components and the restorable root components are each turned into a map keyed by path. A
 * selected root is kept only if its path is also among the restorable ones. Each kept root then
 * collects, as sub-components, every backup component below its path that can be selected for
 * restore but not for backup. The resulting entries, one per kept root, are handed to
 * VssComponentRestoreSet together with the restore services.
 */
package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.RestoreVssComponentService;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.scan.VssWriterComponentInfo;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class is responsible for calculating the {@link VssComponentRestoreSet} from the backup {@link VssTreeModel},
 * the selected root components and the restorable root components.
 */
public class VssComponentRestoreSetCalculation {
    /**
     * Supplies the path scheme shared by all three maps; matching works only if every map builds
     * the same path for the same writer and component.
     */
    private final ComponentPathSupport componentPathSupport;
    private final List<RestoreVssComponentService> restoreVssComponentServices;

    public VssComponentRestoreSetCalculation(
            ComponentPathSupport componentPathSupport,
            List<RestoreVssComponentService> restoreVssComponentServices) {
        this.componentPathSupport = componentPathSupport;
        this.restoreVssComponentServices = restoreVssComponentServices;
    }

    /**
     * The three inputs become maps keyed by component path, and the private overload combines
     * them; an empty root list yields a restore set with no entries.
     */
    public VssComponentRestoreSet compute(VssTreeModel vssTreeModel, List<VssWriterComponentId> rootComponents, List<VssWriterComponentInfo> restorableRootComponents) {
        Map<TreePath, VssWriterMetadataComponent> allComponentsMap = getAllComponentsMap(vssTreeModel);
        Map<TreePath, VssWriterComponentId> rootComponentsMap = getRootComponentsMap(rootComponents);
        Map<TreePath, VssWriterComponentInfo> restorableComponentsMap = getRestorableRootComponentsMap(restorableRootComponents);
        return compute(allComponentsMap, rootComponentsMap, restorableComponentsMap);
    }

    private VssComponentRestoreSet compute(Map<TreePath, VssWriterMetadataComponent> allComponents,
                                           Map<TreePath, VssWriterComponentId> rootComponents,
                                           Map<TreePath, VssWriterComponentInfo> restorableRootComponents) {
        Map<TreePath, VssWriterComponentId> restorableRootComponentsMap = getRestorableRootComponentsMap(rootComponents, restorableRootComponents);
        Map<TreePath, List<VssWriterComponentId>> restorableSubComponentsMap = getRestorableSubComponentsMap(restorableRootComponentsMap, allComponents);

        // Entry order follows the hash map's iteration order, not the order of the selected root
        // list.
        List<VssComponentRestoreSet.Entry> list = restorableRootComponentsMap.entrySet().stream()
                .map(entry -> mapToVssComponentRestoreSetEntry(entry, restorableSubComponentsMap))
                .collect(Collectors.toList());

        return new VssComponentRestoreSet(list, restoreVssComponentServices);
    }

    private VssComponentRestoreSet.Entry mapToVssComponentRestoreSetEntry(Map.Entry<TreePath, VssWriterComponentId> entry, Map<TreePath, List<VssWriterComponentId>> restorableSubComponentsMap) {
        // A root with no restore-only sub-components gets a new empty list rather than null.
        List<VssWriterComponentId> subComponentIds = restorableSubComponentsMap.getOrDefault(entry.getKey(), Lists.newArrayList());
        return new VssComponentRestoreSet.Entry(entry.getValue(), subComponentIds);
    }

    private Map<TreePath, List<VssWriterComponentId>> getRestorableSubComponentsMap(Map<TreePath, VssWriterComponentId> restorableRootComponentsMap, Map<TreePath, VssWriterMetadataComponent> allComponents) {
        Map<TreePath, List<VssWriterComponentId>> restorableSubComponentsMap = Maps.newHashMap();
        // Every kept root is checked against every backup component, so the cost grows with the
        // number of roots times the number of components.
        for(Map.Entry<TreePath, VssWriterComponentId> root:restorableRootComponentsMap.entrySet()) {
            TreePath rootPath = root.getKey();

            for(Map.Entry<TreePath, VssWriterMetadataComponent> entry:allComponents.entrySet()) {
                if(!rootPath.isAncestorOf(entry.getKey())) {
                    continue;
                }

                // sub components that are selectable only for restore
                VssWriterMetadataComponent metadata = allComponents.get(entry.getKey());
                // Only restore-only components are added; for example, a component selectable for
                // both backup and restore is skipped.
                if(!metadata.isSelectableForBackup() && metadata.isSelectableForRestore()) {
                    VssWriterMetadataComponent component = entry.getValue();

                    List<VssWriterComponentId> subComponentList;
                    // The list for a root is created on its first match, so roots without any
                    // match have no key in this map.
                    if(!restorableSubComponentsMap.containsKey(rootPath)) {
                        subComponentList = Lists.newArrayList();
                        restorableSubComponentsMap.put(rootPath, subComponentList);
                    } else {
                        subComponentList = restorableSubComponentsMap.get(rootPath);
                    }

                    // The sub-component id pairs the writer id of its root with the component's
                    // own metadata.
                    subComponentList.add(new VssWriterComponentId(root.getValue().getWriterId(), component));
                }
            }
        }

        return restorableSubComponentsMap;
    }

    /**
     * A selected root survives only if some restorable component has the same path, and the
     * selected id is kept rather than the restorable info.
     */
    private Map<TreePath, VssWriterComponentId> getRestorableRootComponentsMap(Map<TreePath, VssWriterComponentId> rootComponents, Map<TreePath, VssWriterComponentInfo> restorableComponents) {
        Map<TreePath, VssWriterComponentId> restorableRootComponentsMap = Maps.newHashMap();
        for(Map.Entry<TreePath, VssWriterComponentId> entry : rootComponents.entrySet()) {
            TreePath key = entry.getKey();
            if(restorableComponents.containsKey(key)) {
                restorableRootComponentsMap.put(key, entry.getValue());
            }
        }

        return restorableRootComponentsMap;
    }

    /**
     * Flattens all writer instances into one map keyed by writer path plus component path;
     * components that resolve to the same path overwrite one another, so the last one wins.
     */
    private Map<TreePath, VssWriterMetadataComponent> getAllComponentsMap(VssTreeModel vssTreeModel) {
        Map<TreePath, VssWriterMetadataComponent> map = Maps.newHashMap();

        for(VssTreeWriterInstanceModel instanceModel:vssTreeModel.getInstances()) {
            TreePath writerPath = componentPathSupport.getWriterPath(instanceModel.getMetadata());

            for(VssTreeComponentModel componentModel:instanceModel.getAllComponents()) {
                VssWriterMetadataComponent component = componentModel.getMetadata();
                map.put(componentPathSupport.getComponentPath(writerPath, component), component);
            }
        }

        return map;
    }

    private Map<TreePath, VssWriterComponentId> getRootComponentsMap(Iterable<VssWriterComponentId> components) {
        Map<TreePath, VssWriterComponentId> map = Maps.newHashMap();

        for(VssWriterComponentId component: components) {
            // If two ids resolve to the same path, the later id replaces the earlier one.
            map.put(componentPathSupport.getComponentPath(component), component);
        }
        return map;
    }

    /**
     * Restorable components are keyed through the static path helper, from writer id, logical path
     * and component name. These paths must equal the metadata-based paths above, or the match by
     * path will not find them.
     */
    private Map<TreePath, VssWriterComponentInfo> getRestorableRootComponentsMap(Iterable<VssWriterComponentInfo> components) {
        Map<TreePath, VssWriterComponentInfo> map = Maps.newHashMap();

        for(VssWriterComponentInfo component:components) {
            TreePath writerPath = componentPathSupport.getWriterPath(component.getWriterId());
            TreePath componentPath = ComponentPathSupport.getComponentPath(writerPath, component.getLogicalPath(), component.getComponentName());

            map.put(componentPath, component);
        }

        return map;
    }
}
