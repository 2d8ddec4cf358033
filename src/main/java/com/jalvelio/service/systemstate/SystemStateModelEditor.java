/*
 * Keeps an editable system state made of a list of writers plus a layered selection model, and
 * turns them into SystemStateModel snapshots. Selection edits go to the layered editor: the
 * whole-tree methods use rootPath in a given authority's layer, and the entity-path methods use
 * the User layer. Writer changes arrive through update, which merges a new writer list into the
 * current one against the selection built at that moment. Writer changes also arrive through
 * forget, which drops a writer or a component. The writers field is replaced, not mutated, so each
 * build or copy takes its own list.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.vss.VssModelEditor;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SystemStateModelEditor implements VssModelEditor
{
   private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateModelEditor.class);
   
   /**
    * Reassigned as a whole by update and forget; after either call it holds an ImmutableList.
    */
   private List<Writer> writers;
   private final StringResource strRes;
   private final BasicLayeredSelectionModelEditor modelEditor;
   private final TreePath rootPath;
   
   SystemStateModelEditor(TreePath rootPath, StringResource strRes)
   {
      this(rootPath, Lists.newArrayList(), new BasicLayeredSelectionModelEditor(), strRes);
   }
   
   SystemStateModelEditor(TreePath rootPath, List<Writer> writers, 
                          BasicLayeredSelectionModelEditor modelEditor,
                          StringResource strRes)
   {
      this.rootPath = rootPath;
      this.modelEditor = modelEditor;
      this.writers = writers;
      this.strRes = strRes;
   }
   
   @Override
   public void includeAll(Authority authority)
   {
      modelEditor.getLayerEditor(authority).includeNode(rootPath);
   }
   
   public void removeAll(Authority authority)
   {
      modelEditor.getLayerEditor(authority).removeNode(rootPath);
   }
   
   void include(EntityPath path)
   {
      modelEditor.getLayerEditor(Authority.User).includeNode(path.toSelectionPath());
   }
   
   void exclude(EntityPath path)
   {
      modelEditor.getLayerEditor(Authority.User).excludeNode(path.toSelectionPath());
   }
   
   void remove(EntityPath path)
   {
      modelEditor.getLayerEditor(Authority.User).removeNode(path.toSelectionPath());
   }
   
   void clear(EntityPath path)
   {
      modelEditor.getLayerEditor(Authority.User).clearNode(path.toSelectionPath());
   }
   
   void forget(EntityPath path)
   {
      // Double dispatch on the path type: a writer path removes a single writer, while a component
      // path is handed to every writer.
      path.accept(new EntityPath.Visitor()
      {
         @Override
         public void visit(WriterPath path)
         {
            SystemStateModelEditor.this.forget(path);
         }
         
         @Override
         public void visit(ComponentPath path)
         {
            SystemStateModelEditor.this.forget(path);
         }
      });
   }
   
   private void forget(final WriterPath path)
   {
      forget((writer, selectionModel) -> writer.forget(path));
   }
   
   public void forget(final ComponentPath path)
   {
      forget((writer, selectionModel) -> writer.forget(selectionModel, path));
   }
   
   private void forget(BiFunction<Writer, BasicSelectionModel, Optional<Writer>> function)
   {
      ImmutableList.Builder<Writer> builder = ImmutableList.builder();
      // The selection is built once before the loop so every writer is judged against the same
      // snapshot; a writer for which the function returns empty is left out of the new list.
      BasicSelectionModel selectionModel = modelEditor.build();
      
      for (Writer writer : writers)
      {
         function.apply(writer, selectionModel).ifPresent(builder::add);
      }
      writers = builder.build();
   }
   
   public boolean hasSelection()
   {
      return modelEditor.build().hasInclusionRoots();
   }
   
   public void update(List<Writer> newWriters)
   {
      // The current selection decides which old writers survive, so selection edits made before
      // update change its result.
      writers = mergeWriters(writers, newWriters, modelEditor.build());
   }
   
   private List<Writer> mergeWriters(List<Writer> oldWriters, List<Writer> newWriters, SelectionModel selectionModel)
   {
      ImmutableList.Builder<Writer> builder = ImmutableList.builder();
      
      // Collectors.toMap throws IllegalStateException on a repeated key, so the current writers
      // must already have distinct paths; the filter below ensures this for the new ones.
      Map<WriterPath, Writer> oldWriterPathMap 
         = oldWriters.stream().collect(Collectors.toMap(Writer::getPath, Function.identity()));
      
      List<WriterPath> distinctWriterPaths 
         = newWriters.stream().map(Writer::getPath).distinct().collect(Collectors.toList());
      
      // Keeps the first writer for each path and warns about later ones. With new paths A, B, A,
      // the first A and then B each find and remove their path, so both pass. The second A no
      // longer finds its path and is skipped.
      List<Writer> filteredNewWriters = newWriters.stream()
         .filter(writer -> 
         {
            WriterPath writerPath = writer.getPath();
            if (distinctWriterPaths.contains(writerPath))
            {
               distinctWriterPaths.remove(writerPath);
               return true;
            }
            else
            {
               LOGGER.warn(strRes.format("vss.skipping.duplicate.writer.0", writer.getName()));
               return false;
            }
         })
         .collect(Collectors.toList());
      
      Map<WriterPath, Writer> newWriterPathMap 
         = filteredNewWriters.stream().collect(Collectors.toMap(Writer::getPath, Function.identity()));
      
      // Each old writer decides its own fate in Writer.merge, given its replacement or empty;
      // writers found only in the new list are then appended as they are.
      for (Map.Entry<WriterPath, Writer> entry : oldWriterPathMap.entrySet())
      {
         WriterPath writerPath = entry.getKey(); 
         Writer oldWriter = entry.getValue();
         Optional<Writer> newWriter = Optional.ofNullable(newWriterPathMap.get(writerPath));
         oldWriter.merge(selectionModel, newWriter).ifPresent(builder::add);
      }
      
      for (WriterPath writerPath : Sets.difference(newWriterPathMap.keySet(), oldWriterPathMap.keySet()))
      {
         builder.add(newWriterPathMap.get(writerPath));
      }
      
      return builder.build();
   }
   
   @Override
   public SystemStateModel build()
   {
      return new SystemStateModel(ImmutableList.copyOf(writers), modelEditor.build());
   }
   
   public SystemStateModelEditor copy()
   {
      // The copy gets its own snapshot of the writer list, with the Writer objects shared, and
      // takes its selection side from modelEditor.copy.
      return new SystemStateModelEditor(rootPath, ImmutableList.copyOf(writers), modelEditor.copy(), strRes);
   }
}
