/*
 * Models one writer in the system state: a name, a path, an optional OFFLINE error and the
 * components under its path. The fields are final, and components and error return new writers.
 * Both the constructor and components check that each component path lies under the writer path.
 * merge reconciles this writer with a newly reported one under a selection model, and forget
 * removes a writer or component by path. In both, an empty result means the writer is dropped.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class Writer
{
   public enum Error {OFFLINE}
   
   private final String name;
   private final WriterPath path;
   private final Optional<Error> error;
   private final List<Component> components;
   
   Writer(String name, WriterPath path, @Nonnull List<Component> components, Optional<Error> error)
   {
      for (Component component : components)
      {
         // Preconditions.checkState throws IllegalStateException for a component outside this
         // writer's path.
         Preconditions.checkState(path.isAncestorOf(component.getPath()), "invalid component");
      }
      this.name = name;
      this.path = path;
      this.components = components;
      this.error = error;
   }
   
   public String getName()
   {
      return name;
   }
   
   public UUID getClassId()
   {
      return path.getClassId();
   }
   
   public WriterPath getPath()
   {
      return path;
   }
   
   public Optional<Error> getError()
   {
      return error;
   }

   public List<com.jalvelio.service.systemstate.Component> getComponents()
   {
      return components;
   }

   public Writer components(@Nonnull List<Component> components)
   {
      for (Component component : components)
      {
         Preconditions.checkState(path.isAncestorOf(component.getPath()), "invalid component");
      }
      return new Writer(name, path, components, error);
   }
   
   public Writer error(Optional<Error> error)
   {
      return new Writer(name, path, components, error);
   }

   private boolean hasSelection(SelectionModel selectionModel)
   {
      // True for any selection state on this writer's node, not only a direct inclusion.
      return selectionModel.getSelectionState(path.toSelectionNode()).isPresent();
   }
   
   public Optional<Writer> transform(final SystemStateEntityTransform transform)
   {
      ImmutableList.Builder<Component> builder = ImmutableList.builder();
      components.stream().map(transform::apply).forEach(component -> component.ifPresent(builder::add));
      // Components the transform rejects are dropped, then the transform also judges the rebuilt
      // writer and may drop it.
      return transform.apply(this.components(builder.build()));
   }
   
   public Optional<Component> findByPath(ComponentPath componentPath)
   {
      List<Component> list = components.stream()
         .filter(component -> component.getPath().equals(componentPath))
         .collect(Collectors.toList());

      if (list.isEmpty())
      {
         return Optional.empty();
      }

      // Component paths must be unique; more than one match throws IllegalStateException.
      Preconditions.checkState(list.size() == 1, "duplicate system state components");

      return Optional.of(list.get(0));
   }
   
   public Optional<Writer> merge(SelectionModel selectionModel, Optional<Writer> writer)
   {
      // There are four cases. If a new report exists, it is merged in. If it is missing and the
      // writer is directly included, the writer is kept with itself and every component marked
      // OFFLINE. If it is missing and the writer has some other selection state, the writer merges
      // against nothing and each component decides its own fate. Otherwise the writer is dropped.
      if (writer.isPresent())
      {
         return Optional.of(merge(selectionModel, writer, selectionModel.isDirectlyIncluded(path.toSelectionNode())));
      }
      else if (selectionModel.isDirectlyIncluded(path.toSelectionNode()))
      {
         return Optional.of(error(Optional.of(Error.OFFLINE)).components(ImmutableList.copyOf 
            (components.stream().map(component -> component.error(Optional.of(Component.Error.OFFLINE)))
            .collect(Collectors.toList()))));
      }
      else if (hasSelection(selectionModel))
      {
         return Optional.of(merge(selectionModel, Optional.empty(), false));
      }
      return Optional.empty();
   }

   public Writer merge(SelectionModel selectionModel, Optional<Writer> writer, boolean writerDirectlyIncluded)
   {
      ImmutableList.Builder<Component> builder = ImmutableList.builder();
      Map<ComponentPath, Component> oldComponentPathMap 
         = components.stream().collect(Collectors.toMap(Component::getPath, Function.identity()));
      Map<ComponentPath, Component> newComponentPathMap 
         = writer.isPresent() ? writer.get().components.stream().
         collect(Collectors.toMap(Component::getPath, Function.identity()))
         : Collections.emptyMap();
      
      for (Map.Entry<ComponentPath, Component> entry : oldComponentPathMap.entrySet())
      {
         ComponentPath componentPath = entry.getKey(); 
         Component oldComponent = entry.getValue();
         Optional<Component> newComponent = Optional.ofNullable(newComponentPathMap.get(componentPath));
         // With old components A and B and a report holding only A, direct inclusion keeps B
         // marked OFFLINE. Without it, B.merge receives empty and may drop B.
         if (writerDirectlyIncluded && !newComponent.isPresent())
         {
            builder.add(oldComponent.error(Optional.of(Component.Error.OFFLINE)));
         }
         else
         {
            oldComponent.merge(selectionModel, newComponent).ifPresent(builder::add);
         }
      }
      
      for (ComponentPath componentPath : Sets.difference
         (newComponentPathMap.keySet(), oldComponentPathMap.keySet()))
      {
         builder.add(newComponentPathMap.get(componentPath));
      }
      
      if (writer.isPresent())
      {
         // With a report, the result is built on the new writer and its error is cleared; without
         // one, the old writer is kept and marked OFFLINE.
         return writer.get().components(builder.build()).error(Optional.empty());
      }
      else
      {
         return this.components(builder.build()).error(Optional.of(Error.OFFLINE));
      }
   }

   public Optional<Writer> forget(final WriterPath path)
   {
      // Only the writer whose path equals the given one is removed; every other writer passes
      // through unchanged.
      return this.path.equals(path) ? Optional.empty() : Optional.of(this);
   }

   public Optional<Writer> forget(final BasicSelectionModel selectionModel, final ComponentPath path)
   {
      return forget(selectionModel, component -> component.forget(path));
   }  
   
   private Optional<Writer> forget(final BasicSelectionModel selectionModel,
                                   final Function<Component, Optional<Component>> function)
   {
      final List<Component> components = this.components.stream()
         .map(function)
         .filter(Optional::isPresent)
         .map(Optional::get)
         .collect(Collectors.toList());
      
      final Writer writer = components(components);
      // a writer without components is dropped unless it is itself directly selected
      return components.isEmpty()
         && !selectionModel.isDirectlyIncluded(new SelectionNode(path.toSelectionPath()))
         ? Optional.empty()
         : Optional.of(writer);
   }
}
