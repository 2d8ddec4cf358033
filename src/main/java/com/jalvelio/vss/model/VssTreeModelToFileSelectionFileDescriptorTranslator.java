package com.jalvelio.vss.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Translates VSS file descriptors into selection statements.
 */
public class VssTreeModelToFileSelectionFileDescriptorTranslator
{
   /**
    * Controls case matching of the wildcard patterns built for ITEM_FILTER descriptors.
    */
   private final boolean caseSensitivePattern;

   private enum FileDescriptorSelector {
      NODE, ITEM, ITEM_FILTER,
   }

   /**
    * Creates the translator.
    *
    * @param caseSensitivePattern Whether the pattern is case-sensitive.
    */
   public VssTreeModelToFileSelectionFileDescriptorTranslator(boolean caseSensitivePattern)
   {
      this.caseSensitivePattern = caseSensitivePattern;
   }

   private FileDescriptorSelector classify(VssWriterMetadataFileDescriptor fileDescriptor)
   {
      // A recursive spec of "*" or "*.*" covers the whole subtree, so the node is selected without
      // a filter; any other recursive spec needs a filter.
      if (fileDescriptor.isRecursive())
      {
         if (fileDescriptor.getFileSpec().equals("*") || fileDescriptor.getFileSpec().equals("*.*"))
         {
            return FileDescriptorSelector.NODE;
         }

         return FileDescriptorSelector.ITEM_FILTER;
      }

      // A non-recursive spec without '?' or '*' names one file, which is appended to the node
      // path, e.g. "data.mdf" gives nodePath/data.mdf.
      if (fileDescriptor.getFileSpec().contains("?") || fileDescriptor.getFileSpec().contains("*"))
      {
         return FileDescriptorSelector.ITEM_FILTER;
      }

      return FileDescriptorSelector.ITEM;
   }

   private ItemNameFilter createItemNameFilter(VssWriterMetadataFileDescriptor fileDescriptor)
   {
      WildcardPattern pattern = new WildcardPattern(fileDescriptor.getFileSpec(), caseSensitivePattern);
      // The recursive flag goes to the filter so matching reaches into subdirectories only when
      // the descriptor asks for it.
      return new ItemNameFilter(pattern, fileDescriptor.isRecursive());
   }

   /**
    * Translates writer file path to selection statement on the node
    * via one of provided callbacks:<br/>
    * 1. <tt>selectNode()</tt> - if file path targets any file but not specific file.<br/>
    * 2. <tt>selectItem()</tt> - if file path targets specific file.<br/>
    * 3. <tt>selectNodeWithFilter()</tt> - if file path contains wildcard pattern.
    *
    * @param nodePath Component node path.
    * @param fileDescriptor File descriptor.
    * @param selectNode Selects any file under the specified node recursively.
    * @param selectItem Selects specific file under the specified node.
    * @param selectNodeWithFilter Selects any file in the specified filter.
    */
   public void translate(TreePath nodePath, VssWriterMetadataFileDescriptor fileDescriptor,
      Consumer<TreePath> selectNode, Consumer<TreePath> selectItem, BiConsumer<TreePath, ItemNameFilter> selectNodeWithFilter)
   {
      FileDescriptorSelector selector = classify(fileDescriptor);

      switch (selector)
      {
      case NODE:
         selectNode.accept(nodePath);
         break;
      case ITEM:
         selectItem.accept(nodePath.append(fileDescriptor.getFileSpec()));
         break;
      case ITEM_FILTER:
         selectNodeWithFilter.accept(nodePath, createItemNameFilter(fileDescriptor));
         break;
      default:
         // Reached only if a selector is added to the enum without a case here.
         throw new IllegalStateException("unknown file descriptor selector: " + selector);
      }
   }
}
