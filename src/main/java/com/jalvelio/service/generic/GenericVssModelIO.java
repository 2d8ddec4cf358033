/*
 * Converts between the in-memory GenericVssModel and the GenericVssTransferModel DTO. Saving turns
 * each writer instance of the tree into a writer entry with its components and stores the
 * selection under the User authority. Loading restores only the selection and pairs it with an
 * empty tree model. The caller must therefore attach a tree model afterwards, as
 * GenericVssRestoreScenarioConfiguration does with treeModel(...).
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.dto.vss.generic.GenericVssWriterComponentModel;
import com.jalvelio.dto.vss.generic.GenericVssWriterModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class GenericVssModelIO {

  private final TreePathFactory treePathFactory = new TreePathFactory(false);

  public GenericVssTransferModel save(VssTreeModel vssTreeModel) {
    // A bare tree is saved with the empty selection model, so the transfer model carries the
    // writers but no selected paths.
    return save(new GenericVssModel(vssTreeModel, BasicSelectionModel.EMPTY));
  }

  public GenericVssTransferModel save(GenericVssModel model) {
    GenericVssTransferModel transferModel = new GenericVssTransferModel();
    transferModel.getWriters().addAll(export(model.getTreeModel()));
    // The selection is written under Authority.User, and load reads it back under that same
    // authority, so the two calls must agree.
    transferModel.setSelectionModel(SelectionIO.save(model.getSelectionModel(), Authority.User));
    return transferModel;
  }

  private List<GenericVssWriterModel> export(VssTreeModel vssTreeModel) {
    List<GenericVssWriterModel> result = Lists.newArrayList();
    // Produces one writer entry per instance, in the order getInstances returns them; an empty
    // tree gives an empty writer list.
    result.addAll(exportWriter(vssTreeModel.getInstances()));
    return result;
  }

  private Collection<GenericVssWriterModel> exportWriter(Collection<VssTreeWriterInstanceModel> instances) {
    return instances.stream().map(this::exportWriterInstance).collect(Collectors.toList());
  }

  private GenericVssWriterModel exportWriterInstance(VssTreeWriterInstanceModel instance) {
    GenericVssWriterModel vssWriterModel = new GenericVssWriterModel();
    vssWriterModel.setName(instance.getMetadata().getName());
    // The writer path is a one-element array holding the class id. This matches tree paths whose
    // root name is the writer class id, which GenericVssToolkit parses back into a UUID.
    vssWriterModel.setPath(new String[] {instance.getClassId().toString()});
    vssWriterModel.setUsage(instance.getMetadata().getUsageType().getDescription());
    vssWriterModel.getComponents().addAll(exportComponents(instance));
    return vssWriterModel;
  }

  private List<GenericVssWriterComponentModel> exportComponents(VssTreeWriterInstanceModel instance) {
    // The capacity is only a presizing hint; the list contents come from getAllComponents.
    List<GenericVssWriterComponentModel> components =
        Lists.newArrayListWithCapacity(instance.getAllComponentPaths().size());
    components.addAll(instance.getAllComponents()
                              .stream()
                              .map(this::exportComponent)
                              .collect(Collectors.toList()));
    return components;
  }

  private GenericVssWriterComponentModel exportComponent(VssTreeComponentModel component) {
    VssWriterMetadataComponent metadata = component.getMetadata();
    // The caption is preferred as the exported name. For example, a component named "db1" with no
    // caption is exported as "db1".
    String name = metadata.getCaption().orElse(metadata.getName());
    GenericVssWriterComponentModel model = new GenericVssWriterComponentModel();
    model.setName(name);
    model.setPath(component.getPath().toStringArray());
    model.setSelectableForBackup(metadata.isSelectableForBackup());
    model.setSelectableForRestore(metadata.isSelectableForRestore());

    // backupSucceeded is set only when the component carries a backup component; otherwise the DTO
    // keeps its default value.
    component.getBackupComponent().ifPresent(c -> model.setBackupSucceeded(c.getBackupSucceeded()));
    return model;
  }

  public GenericVssModel load(GenericVssTransferModel transferModel) {
    BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();
    // The stored selection is replayed into a new editor under the User authority, the same
    // authority that save writes.
    SelectionIO.load(transferModel.getSelectionModel(), treePathFactory.create(), selectionModelEditor, Authority.User);
    // The tree model is empty here, so callers must supply one (for example via treeModel(...))
    // before filtering against writers.
    return new GenericVssModel(VssTreeModel.empty(), selectionModelEditor.build());
  }
}
