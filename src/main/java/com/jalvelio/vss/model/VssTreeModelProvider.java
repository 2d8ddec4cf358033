package com.jalvelio.vss.model;

/**
 * VSS tree model provider.
 */
public interface VssTreeModelProvider
{
   /**
    * Gets the VSS tree model.
    *
    * @return The VSS tree model.
    */
   VssTreeModel getVssTreeModel();
}
