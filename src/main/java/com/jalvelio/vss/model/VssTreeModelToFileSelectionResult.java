package com.jalvelio.vss.model;

import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Map;

/**
 * VSS tree model to file selection translation result.
 */
public class VssTreeModelToFileSelectionResult
{
   private final Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> componentFileSelectionMap;

   /**
    * Creates the file selection result.
    *
    * @param componentFileSelectionMap Map of file selection per each writer component.
    */
   VssTreeModelToFileSelectionResult(Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> componentFileSelectionMap)
   {
      // The map is stored and returned as given, not copied.
      this.componentFileSelectionMap = componentFileSelectionMap;
   }

   /**
    * Gets the map of file selection per each writer component.
    *
    * @return Map of file selection per each writer component.
    */
   public Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> getComponentFileSelectionMap()
   {
      return componentFileSelectionMap;
   }
}
