package com.jalvelio.vss.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vsstypes.VssWriterId;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Tree of VSS writers keyed by writer class id; each writer model groups its instances. The filter
 * and associate methods return new models and leave this one unchanged.
 */
public class VssTreeModel
{
   private final Map<UUID, VssTreeWriterModel> writers;

   /**
    * The map is stored as given, not copied, so later changes made by the caller show through this
    * model.
    */
   public VssTreeModel(Map<UUID, VssTreeWriterModel> writers)
   {
      this.writers = writers;
   }

   public Set<UUID> getWriterClassIds()
   {
      return writers.keySet();
   }

   public boolean isEmpty()
   {
      return writers.isEmpty();
   }

   public Collection<VssTreeWriterModel> getWriters()
   {
      return writers.values();
   }

   /**
    * Gets the specified writer model by its id.
    *
    * @param classId Writer class id.
    * @return The specified writer model.
    */
   public VssTreeWriterModel getWriterById(UUID classId)
   {
      // Throws IllegalStateException rather than returning null when the class id is absent; use
      // findWriterById when absence is expected.
      Preconditions.checkState(writers.containsKey(classId), "writer with class id %s not found", classId);

      return writers.get(classId);
   }

   /**
    * Searches for the specified writer model by its id.
    *
    * @param classId Writer class id.
    * @return The specified writer model, if found.
    */
   public Optional<VssTreeWriterModel> findWriterById(UUID classId)
   {
      return Optional.ofNullable(writers.get(classId));
   }

   /**
    * Searches for the specified writer model by its name.
    *
    * @param name Writer name.
    * @return The specified writer id, if found.
    */
   public Optional<UUID> findWriterIdByName(String name)
   {
      // The name match ignores case and returns the class id of the first matching instance in map
      // iteration order, so equal names in two writers give no fixed winner.
      return writers.values().stream()
         .flatMap(vssTreeWriterModel -> vssTreeWriterModel.getInstances().stream()
            .filter(vssTreeWriterInstanceModel -> vssTreeWriterInstanceModel.getMetadata().getName().equalsIgnoreCase(name))
            .map(vssTreeWriterInstanceModel -> vssTreeWriterInstanceModel.getMetadata().getClassId()))
         .findFirst();
   }

   /**
    * Gets all registered writer instances.
    *
    * @return Writer instances.
    */
   public Collection<VssTreeWriterInstanceModel> getInstances()
   {
      // Returns a fresh list of all instances across every writer; changing it does not change the
      // model.
      return writers.values().stream()
         .flatMap(w -> w.getInstances().stream())
         .collect(Collectors.toList());
   }

   /**
    * Gets the specified writer instance model by its id.
    *
    * @param id Writer instance id.
    * @return The specified writer instance model.
    */
   public VssTreeWriterInstanceModel getInstanceById(VssWriterId id)
   {
      // Throws IllegalStateException if the class id is unknown; an unknown instance id is handled
      // by the writer model.
      return getWriterById(id.getClassId()).getInstanceById(id.getInstanceId());
   }

   /**
    * Gets the specified component model by its id.
    *
    * @param componentId Component id.
    * @return The specified component model.
    */
   public VssTreeComponentModel getComponentById(VssWriterComponentId componentId)
   {
      VssTreeWriterInstanceModel instance = getInstanceById(componentId.getWriterId());
      // The component path is rebuilt from the instance path, logical path and name, so it must
      // match how the factory built the paths for lookup to succeed.
      TreePath componentPath = ComponentPathSupport.getComponentPath(instance.getPath(),
         componentId.getLogicalPath(), componentId.getName());

      return instance.getComponentByPath(componentPath);
   }

   /**
    * Checks for unsupported features in the model.
    *
    * @param detectorFactory Unsupported feature detector factory.
    * @return Number of issues found by the detector.
    */
   public int checkForUnsupportedFeatures(VssUnsupportedFeatureDetector.Factory detectorFactory)
   {
      VssUnsupportedFeatureDetector detector = detectorFactory.create();
      // The detector collects its issues while visiting, so the count is read only after the whole
      // traversal.
      accept(detector);

      return detector.getIssueCount();
   }

   /**
    * Returns model filtered only to include writers involved in the specified selection.
    *
    * @param selectionModel Selection model.
    * @param selectable Selectable predicate.
    * @return Filtered model.
    */
   private VssTreeModel filterOnSelection(SelectionModel selectionModel, Predicate<VssWriterMetadataComponent> selectable)
   {
      // ImmutableMap.builder fails on duplicate keys, which relies on each writer keeping the
      // class id it was stored under.
      ImmutableMap.Builder<UUID, VssTreeWriterModel> builder = ImmutableMap.builder();

      for (VssTreeWriterModel writerModel : writers.values())
      {
         // Writers with nothing left after filtering return empty and are dropped from the result.
         writerModel
            .filterOnSelection(selectionModel, selectable)
            .ifPresent(w -> builder.put(w.getClassId(), w));
      }

      return new VssTreeModel(builder.build());
   }

   /**
    * Returns model filtered only to include writers involved in the specified backup selection.
    *
    * @param selectionModel Selection model.
    * @return Filtered model.
    */
   public VssTreeModel filterOnBackupSelection(SelectionModel selectionModel)
   {
      return filterOnSelection(selectionModel, VssWriterMetadataComponent::isSelectableForBackup);
   }

   /**
    * Returns model with backup components from the specified backup document.
    *
    * @param backupDocumentComponents Iterable of backup document components structs.
    * @return Model with associated backup components.
    */
   public VssTreeModel associateBackupComponents(Iterable<VssWriterComponents> backupDocumentComponents)
   {
      // Components are grouped first so each writer gets all of its components in one associate
      // call.
      Map<UUID, List<VssWriterComponents>> groups = groupBackupComponentsByWriterClassId(backupDocumentComponents);

      ImmutableMap.Builder<UUID, VssTreeWriterModel> builder = ImmutableMap.builder();

      for (Map.Entry<UUID, VssTreeWriterModel> entry : writers.entrySet())
      {
         UUID classId = entry.getKey();
         VssTreeWriterModel writerModel = entry.getValue();

         // Writers with no components in the backup document are kept unchanged, and groups for
         // class ids not in this model are ignored.
         if (groups.containsKey(classId))
         {
            List<VssWriterComponents> components = groups.get(classId);
            builder.put(classId, writerModel.associate(components));
         }
         else
         {
            builder.put(classId, writerModel);
         }
      }

      return new VssTreeModel(builder.build());
   }

   private Map<UUID, List<VssWriterComponents>> groupBackupComponentsByWriterClassId(
      Iterable<VssWriterComponents> backupDocumentComponents)
   {
      Map<UUID, List<VssWriterComponents>> groups = Maps.newHashMap();

      for (VssWriterComponents writerComponents : backupDocumentComponents)
      {
         UUID classId = writerComponents.getWriterId().getClassId();
         // Keeps document order within each class id; the list is created on first sight of that
         // id.
         groups.compute(classId, (id, writerComponentsList) ->
         {
            if (writerComponentsList == null)
            {
               writerComponentsList = Lists.newArrayList();
            }

            writerComponentsList.add(writerComponents);

            return writerComponentsList;
         });
      }

      return groups;
   }

   /**
    * Returns model with writers that successfully completed backup only.
    *
    * @return Filtered model.
    */
   public VssTreeModel filterOnBackupSucceeded()
   {
      ImmutableMap.Builder<UUID, VssTreeWriterModel> builder = ImmutableMap.builder();

      for (VssTreeWriterModel writerModel : writers.values())
      {
         // Writers with no successful instances return empty and are left out.
         writerModel
            .filterOnBackupSucceeded()
            .ifPresent(w -> builder.put(w.getClassId(), w));
      }

      return new VssTreeModel(builder.build());
   }

   /**
    * Returns model filtered only to include writers involved in the specified restore selection.
    *
    * @param selectionModel Selection model.
    * @return Filtered model.
    */
   public VssTreeModel filterOnRestoreSelection(SelectionModel selectionModel)
   {
      return filterOnSelection(selectionModel, VssWriterMetadataComponent::isSelectableForRestore);
   }

   /**
    * Gets explicitly included components for backup.
    *
    * @return Explicitly included components for backup.
    */
   public List<VssWriterComponentId> getExplicitlyIncludedComponentsForBackup()
   {
      ImmutableList.Builder<VssWriterComponentId> builder = ImmutableList.builder();

      for (VssTreeWriterModel writerModel : writers.values())
      {
         builder.addAll(writerModel.getExplicitlyIncludedComponentsForBackup());
      }

      return builder.build();
   }

   /**
    * Traverses VSS model with visitor.
    *
    * @param visitor Writer visitor.
    */
   void accept(VssTreeEntryVisitor visitor)
   {
      for (VssTreeWriterModel writerModel : writers.values())
      {
         writerModel.accept(visitor);
      }
   }

   /**
    * Creates empty model.
    *
    * @return Empty model.
    */
   public static VssTreeModel empty()
   {
      // The empty map is immutable, which is fine because no method here changes the map.
      return new VssTreeModel(Collections.emptyMap());
   }

   /**
    * Creates model for the specified writer.
    *
    * @param instanceModel Writer instance model.
    * @return Tree model.
    */
   public static VssTreeModel createFor(VssTreeWriterInstanceModel instanceModel)
   {
      // Builds a one-writer, one-instance model keyed by the instance's own class and instance
      // ids.
      return new VssTreeModel(ImmutableMap.of(
         instanceModel.getClassId(),
         new VssTreeWriterModel(
            instanceModel.getClassId(),
            ImmutableMap.of(
               instanceModel.getInstanceId(),
               instanceModel
            )
         )
      ));
   }

   /**
    * Searches for the component in model by its path.
    *
    * @param componentPath Component path.
    * @return The component model, if found.
    */
   public Optional<VssTreeComponentModel> findComponentByPath(TreePath componentPath)
   {
      // The root segment of a component path is the writer class id in string form; a root name
      // that is not a UUID throws IllegalArgumentException.
      UUID classId = UUID.fromString(componentPath.getRoot().getName());
      Optional<VssTreeWriterModel> writerModel = findWriterById(classId);

      if (writerModel.isPresent())
      {
         return writerModel.get().findComponentByPath(componentPath);
      }

      return Optional.empty();
   }
}
