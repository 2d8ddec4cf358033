/*
 * Builds a VssTreeModel from writer metadata documents by grouping them by writer class id and
 * then by instance id. Each document becomes an instance model whose components are arranged into
 * a tree by path ancestry. The shared ComponentPathSupport computes both the writer path and each
 * component path. A fresh tree builder is used per document, and a duplicate component path within
 * one document fails with IllegalStateException.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class VssTreeModelFactory
{
   private final ComponentPathSupport componentPathSupport;

   public VssTreeModelFactory(ComponentPathSupport componentPathSupport)
   {
      this.componentPathSupport = componentPathSupport;
   }

   /**
    * Creates the VSS model object.
    *
    * @param writerMetadataDocuments List of VSS writer metadata documents.
    * @return The VSS model object.
    */
   public VssTreeModel create(VssWriterMetadata... writerMetadataDocuments)
   {
      // Arrays.asList only wraps the varargs array, so the Iterable overload sees the documents in
      // argument order.
      return create(Arrays.asList(writerMetadataDocuments));
   }

   /**
    * Creates the VSS model object.
    *
    * @param writerMetadataDocuments List of VSS writer metadata documents.
    * @return The VSS model object.
    */
   public VssTreeModel create(Iterable<VssWriterMetadata> writerMetadataDocuments)
   {
      ImmutableMap<UUID, VssTreeWriterModel> writerMap = createWriterModels(writerMetadataDocuments);

      return new VssTreeModel(writerMap);
   }

   /**
    * Creates writer model objects from the specified VSS writer metadata documents.
    *
    * @param writerMetadataDocuments The VSS writer metadata documents.
    * @return Map of writer model objects.
    */
   private ImmutableMap<UUID, VssTreeWriterModel> createWriterModels(
      Iterable<VssWriterMetadata> writerMetadataDocuments)
   {
      // Two-level map: the outer key is the writer class id and the inner key is the instance id;
      // computeIfAbsent creates the inner map the first time a class id appears.
      Map<UUID, Map<UUID, VssTreeWriterInstanceModel>> map = Maps.newHashMap();

      for (VssWriterMetadata writerMetadataDocument : writerMetadataDocuments)
      {
         UUID classId = writerMetadataDocument.getClassId();
         Map<UUID, VssTreeWriterInstanceModel> instanceMap = map.computeIfAbsent(classId, id -> Maps.newHashMap());

         // If two documents share both class id and instance id, the later one replaces the
         // earlier one in the inner map.
         instanceMap.put(
            writerMetadataDocument.getInstanceId(),
            createWriterInstanceModel(writerMetadataDocument)
         );
      }

      Map<UUID, VssTreeWriterModel> writerMap = Maps.newHashMap();

      for (Map.Entry<UUID, Map<UUID, VssTreeWriterInstanceModel>> entry : map.entrySet())
      {
         // Each inner map is frozen with ImmutableMap.copyOf before being handed to the writer
         // model, so later edits to the working map cannot reach it.
         writerMap.put(
            entry.getKey(),
            new VssTreeWriterModel(entry.getKey(), ImmutableMap.copyOf(entry.getValue()))
         );
      }

      // An empty iterable yields an empty map and therefore an empty tree model.
      return ImmutableMap.copyOf(writerMap);
   }

   /**
    * Creates the writer instance model object from the specified VSS writer metadata document.
    *
    * @param writerMetadataDocument The VSS writer metadata document.
    * @return The VSS writer instance model object.
    */
   private VssTreeWriterInstanceModel createWriterInstanceModel(VssWriterMetadata writerMetadataDocument)
   {
      TreePath writerPath = componentPathSupport.getWriterPath(writerMetadataDocument);

      // The builder accumulates component paths in a field, so reusing one would mix an earlier
      // document's paths into this document's duplicate check and returned path set.
      VssComponentTreeBuilder builder = new VssComponentTreeBuilder(componentPathSupport);
      VssComponentTree tree = builder.build(writerPath, writerMetadataDocument);

      return new VssTreeWriterInstanceModel(
         writerPath,
         writerMetadataDocument,
         tree.getComponentPaths(),
         tree.getComponents()
      );
   }

   /**
    * VSS component tree.
    */
   private static class VssComponentTree
   {
      private Set<TreePath> componentPaths;
      private Collection<VssTreeComponentModel> components;

      public VssComponentTree(Set<TreePath> componentPaths, Collection<VssTreeComponentModel> components)
      {
         this.componentPaths = componentPaths;
         this.components = components;
      }

      public Set<TreePath> getComponentPaths()
      {
         return componentPaths;
      }

      public Collection<VssTreeComponentModel> getComponents()
      {
         return components;
      }
   }

   /**
    * VSS component tree builder.
    */
   private static class VssComponentTreeBuilder
   {
      private final ComponentPathSupport componentPathSupport;
      /**
       * Every component path seen in one document; it serves as the duplicate check and is
       * returned as an immutable copy.
       */
      private final Set<TreePath> componentPaths = Sets.newHashSet();

      public VssComponentTreeBuilder(ComponentPathSupport componentPathSupport)
      {
         this.componentPathSupport = componentPathSupport;
      }

      public VssComponentTree build(TreePath writerPath, VssWriterMetadata writerMetadataDocument)
      {
         // The root stands for the writer itself and carries null metadata; only its children are
         // ever built, since Node.build rejects null metadata.
         Node root = new Node(writerPath, null);

         for (int i = 0; i < writerMetadataDocument.getComponentCount(); i++)
         {
            VssWriterMetadataComponent component = writerMetadataDocument.getComponent(i);
            TreePath componentPath = componentPathSupport.getComponentPath(writerPath, component);

            // Set.add returns false for a path already present, so a repeated path stops the build
            // with a message naming class id, instance id and component name.
            Preconditions.checkState(componentPaths.add(componentPath), "duplicate writer component %s/%s/%s",
               writerMetadataDocument.getClassId(), writerMetadataDocument.getInstanceId(),
               component.getName());

            Node node = new Node(componentPath, component);
            // Components may arrive in any order, for example a/b/c first sits under the root;
            // when a/b arrives, it takes that slot and a/b/c is moved beneath it.
            root.insert(node);
         }

         // The top-level components are the root's children, each built recursively into a
         // component model.
         return new VssComponentTree(
            ImmutableSet.copyOf(componentPaths),
            ImmutableList.copyOf(Iterables.transform(root.children, Node::build))
         );
      }

      private static class Node
      {
         private final TreePath path;
         private final VssWriterMetadataComponent metadata;
         private final List<Node> children = Lists.newArrayList();

         public Node(TreePath path, VssWriterMetadataComponent metadata)
         {
            this.path = path;
            this.metadata = metadata;
         }

         public TreePath getPath()
         {
            return path;
         }

         public void insert(Node node)
         {
            // The new node goes below the first child that is its ancestor, or replaces the first
            // child it is an ancestor of. Every other child it is an ancestor of is moved below it
            // as well.
            for (int i = 0; i < children.size(); i++)
            {
               Node child = children.get(i);

               if (child.getPath().isAncestorOf(node.getPath()))
               {
                  child.insert(node);
                  return;
               }

               if (node.getPath().isAncestorOf(child.getPath()))
               {
                  // Inserting through node.insert rather than adding directly lets the moved child
                  // sink to its proper depth among the new node's existing children.
                  node.insert(child);
                  children.set(i, node);

                  // j is only advanced when nothing is removed, because remove shifts the next
                  // sibling into index j.
                  for (int j = i + 1; j < children.size(); )
                  {
                     if (node.getPath().isAncestorOf(children.get(j).getPath()))
                     {
                        node.insert(children.remove(j));
                     }
                     else
                     {
                        j++;
                     }
                  }
                  return;
               }
            }

            // With no ancestor or descendant among the children, the node becomes a new sibling,
            // keeping document order.
            children.add(node);
         }

         public VssTreeComponentModel build()
         {
            // Only the root has null metadata, so this rejects building the root as a component.
            Preconditions.checkState(metadata != null, "invalid node");

            // Children are built recursively in their list order, giving an immutable subtree.
            return new VssTreeComponentModel(path, metadata, Optional.empty(),
               ImmutableList.copyOf(Iterables.transform(children, Node::build))
            );
         }
      }
   }
}
