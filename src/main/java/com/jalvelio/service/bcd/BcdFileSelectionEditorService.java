/*
 * Builds the primary-feature file selection for the boot configuration data from the ASR writer's
 * BCD component in the VSS tree. getFeatureFileSelections finds the ASR writer, throwing
 * IllegalStateException if it is absent, and looks for the component at instance path, then BCD,
 * then BCD again in every writer instance. Each file path in that component goes to includeBCD,
 * which maps volume-GUID paths onto the given volumes. includeBCD then selects either the whole
 * root, for EFI paths, or the folder plus the root's bootmgr. In both cases it tracks the BCD and
 * BCD.LOG files, and the editor is returned as an internal feature.
 */
package com.jalvelio.service.bcd;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.fsr.windows.FsrWriterInfo;
import com.jalvelio.service.fsr.windows.VolumeGuidTransform;
import com.jalvelio.vss.model.SpecialPathResolver;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;

import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BcdFileSelectionEditorService 
implements FileSelectionEditorService
{

  private final TreePathFactory treePathFactory;

  @Autowired
  public BcdFileSelectionEditorService(TreePathFactory treePathFactory)
  {
    this.treePathFactory = treePathFactory;
  }

  @Override
  public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel vssFileTree, FileRedirectTracker fileRedirectTracker)
  {
    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
    // The name is appended twice below, giving a component path of the form instance, then BCD,
    // then BCD.
    String componentName = "BCD";
    
    VssTreeWriterModel writer =
        vssFileTree.findWriterById(FsrWriterInfo.getAsrWriterID())
        .orElseThrow(() -> new IllegalStateException("Missing ASR writer"));
    
    // Look for the BCD within the ASR writer
    for (VssTreeWriterInstanceModel instance : writer.getInstances())
    {
      Optional<VssTreeComponentModel> bcdComponent = instance.findComponentByPath(instance.getPath().append(componentName).append(componentName));
      
      if (bcdComponent.isPresent())
      {
        VssTreeComponentModel component = bcdComponent.get();
        
        // A component with zero files adds nothing, and an instance without the component is
        // skipped, so the returned editor can be empty.
        for (int m = 0; m < component.getMetadata().getFileCount(); ++m)
        {
          VssWriterMetadataFileDescriptor fileDescriptor = component.getMetadata().getFile(m);
          includeBCD(editor, this.treePathFactory.parse(fileDescriptor.getPath()), volumes, fileRedirectTracker);
        }
      }
    }

    return new FeatureFileSelections(FeatureType.INTERNAL_FEATURE, editor);
  }

  /**
   * Returns true if any path element equals EFI ignoring case, so "efi" matches and "EFI2" does
   * not. Locale.ENGLISH keeps the upper-casing independent of the default locale.
   */
  private boolean isEFI(TreePath filePath)
  {
    String[] elements = filePath.toStringArray();
    
    for (String path : elements)
    {
      if ("EFI".equals(path.toUpperCase(Locale.ENGLISH)))
      {
        return true;
      }
    }
    
    return false;
  }

  private void includeBCD(BasicLayeredSelectionModelEditor selectionModelEditor, TreePath nodePath, Iterable<Volume> volumes, FileRedirectTracker fileRedirectTracker)
  {
    // The transform is built per file from the current volumes, so GUID-style volume paths resolve
    // to the matching volume's path before any selection is made.
    SpecialPathResolver volumeGuidTransform = new VolumeGuidTransform(this.treePathFactory, volumes);
    TreePath convertedNodePath = volumeGuidTransform.resolve(nodePath);
    TreePath rootPath = convertedNodePath.getRoot();
    StandardSelectionEditor layerEditor = selectionModelEditor.getLayerEditor(Authority.PrimaryFeature);
    
    // EFI paths include the entire root of the converted path; other paths include only the node
    // itself plus bootmgr at the root.
    if (isEFI(convertedNodePath))
    {
      layerEditor.includeNode(rootPath);
      trackBcdFiles(convertedNodePath, fileRedirectTracker);
    }
    else 
    {
      layerEditor.includeNode(convertedNodePath);
      layerEditor.includeItem(rootPath.append("bootmgr"));
      trackBcdFiles(convertedNodePath, fileRedirectTracker);
    }
  }

  private void trackBcdFiles(TreePath nodePath, FileRedirectTracker fileRedirectTracker)
  {
    // Tracked paths are the node path with BCD and BCD.LOG appended, under the identifiers that
    // BcdDumpService registers its exported copies with.
    fileRedirectTracker.trackFile(FileRedirectTracker.FileIdentifier.BCD, nodePath.append("BCD"));
    fileRedirectTracker.trackFile(FileRedirectTracker.FileIdentifier.BCD_LOG, nodePath.append("BCD.LOG"));
  }
}
