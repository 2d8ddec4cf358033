/*
 * A folder-like node in the files tree-table, standing for a volume, special path, network share,
 * mount, folder or link. It holds all table children plus a filtered list of tree children.
 * Loading moves UNLOADED to LOADING to LOADED through loading and loaded; unload returns it to
 * UNLOADED, and each step fires an event so views refresh. Include, exclude, remove and clear
 * delegate to the shared selection state model between resetting cached state and firing a state
 * change. The image, tooltip, type text and grey-out come from the node type, its optional error
 * and the rule read from the state model.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiFilterState;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.UiNodeImages;
import com.jalvelio.ui.tt.TreeTableUiBaseTreeEntry;
import com.jalvelio.ui.tt.TreeTableUiDetailKey;
import com.jalvelio.ui.tt.TreeTableUiLoadState;
import com.jalvelio.ui.tt.TreeTableUiNode;
import com.jalvelio.ui.tt.TreeTableUiTableEntry;
import com.jalvelio.ui.tt.TreeTableUiTreeEntry;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

class FilesUiNode extends TreeTableUiBaseTreeEntry<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>
   implements FilesUiTableEntry, FilesUiTreeEntry, TreeTableUiNode<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>
{

   /**
    * Fixed in the constructor; chooses the image set and type text, and LINK nodes are kept out of
    * the tree children.
    */
   enum Type
   {
      LOCAL,
      NETWORK,
      SPECIAL,
      MOUNT,
      FOLDER,
      LINK;
      
      /**
       * Special paths are checked before network shares, so a path matching both is SPECIAL; any
       * other path is LOCAL.
       */
      static Type getRootType(String path)
      {
         if (SpecialPath.isSpecialPath(path))
         {
            return SPECIAL;
         }
         else if(NetworkPath.isNetworkShare(path))
         {
            return NETWORK;
         }
         else
         {
            return LOCAL;
         }
      }
   }

   /**
    * Each error kind maps to a grey-out decision in isForegroundGrayedOut and a message in
    * getErrorMessage; LOGICAL also switches getImage to the logical image.
    */
   public enum Error
   {
      OFFLINE,
      LOGICAL,
      SCAN_ERROR,
      META_ERROR,
      PROCESS_ERROR,
      PROCESS_FATAL,
      SERVER_FATAL,
      UNKNOWN,
   }
   
   /**
    * Type column texts returned by getTypeInfo, one per node type.
    */
   private static final UiText VOLUME_TYPE_INFO = UiText.resource("ui.files.node.type.volume");
   private static final UiText SPECIAL_TYPE_INFO = UiText.resource("ui.files.node.type.special");
   private static final UiText NETWORK_TYPE_INFO = UiText.resource("ui.files.node.type.network");
   private static final UiText FOLDER_TYPE_INFO = UiText.resource("ui.files.node.type.folder");
   private static final UiText MOUNT_TYPE_INFO = UiText.resource("ui.files.node.type.mount");
   private static final UiText LINK_TYPE_INFO = UiText.resource("ui.files.node.type.link");

   private final OptionalInt id;
   private final TreePath path;
   private final OptionalLong lastModified;
   private final OptionalLong lastAccessed;
   private final FilesUiSelectionStateModel stateModel;
   private final FilesUiImages images;
   private final Type type;
   private final Optional<Error> error;
   /**
    * children holds every table entry, while treeChildren holds only the non-link FilesUiNode
    * children shown in the tree; both start empty and are replaced together by loadChildren and
    * unload.
    */
   private List<FilesUiTableEntry> children;
   private List<FilesUiNode> treeChildren;
   /**
    * Cached rule from the state model; null means getRule must read it again, which
    * resetStateLocal forces.
    */
   private TreeUiRule rule;
   private TreeTableUiLoadState loadState;
   /**
    * Null until setDetail is called; getDetail then falls back to the full detail key.
    */
   private TreeTableUiDetailKey detail;

   FilesUiNode(OptionalInt id,
               TreePath path,
               OptionalLong lastModified,
               OptionalLong lastAccessed,
               FilesUiSelectionStateModel stateModel,
               FilesUiImages images,
               Type type,
               Optional<Error> error)
   {
      this.id = id;
      this.path = path;
      this.lastModified = lastModified;
      this.lastAccessed = lastAccessed;
      this.stateModel = stateModel;
      this.images = images;
      this.type = type;
      this.error = error;

      this.children = Collections.emptyList();
      this.treeChildren = Collections.emptyList();
      // A new node starts UNLOADED, so isLeaf reports false and the node can still be expanded to
      // load its children.
      this.loadState = TreeTableUiLoadState.UNLOADED;
   }

   @Override
   public OptionalInt getId()
   {
      return id;
   }

   @Override
   public TreePath getPath()
   {
      return path;
   }

   @Override
   public OptionalLong getLastModified()
   {
      return lastModified;
   }

   @Override
   public OptionalLong getLastAccessed()
   {
      return lastAccessed;
   }

   public Type getType()
   {
      return type;
   }

   @Override
   public UiText getStateInfo()
   {
      return UiText.empty();
   }

   @Override
   public TreeTableUiTableEntry.TableEntryType getTableEntryType()
   {
      return TreeTableUiTableEntry.TableEntryType.NODE;
   }

   @Override
   public FilesUiSelectionStateModel getStateModel()
   {
      return stateModel;
   }

   @Override
   public TreeUiRule getRule()
   {
      // Computed once and reused until resetStateLocal sets it back to null; every selection
      // change does that before updating the state model.
      if (rule == null)
      {
         rule = stateModel.getNodeSelectionState(this);
      }
      return rule;
   }

   @Override
   public TreeTableUiDetailKey getDetail()
   {
      // A null detail maps to FULL_DETAIL_KEY, so a freshly created node reports full detail.
      return Optional.ofNullable(detail).orElse(TreeTableUiDetailKey.FULL_DETAIL_KEY);
   }

   @Override
   public void setDetail(TreeTableUiDetailKey detail)
   {
      this.detail = detail;
   }

   /**
    * Read from the state model on every call, unlike the cached rule.
    */
   List<TreeUiFilterState> getFilterRules()
   {
      return stateModel.getFilterStates(this);
   }

   TreeTableUiLoadState getLoadState()
   {
      return loadState;
   }

   @Override
   public List<? extends FilesUiEntry> getChildren()
   {
      return children;
   }

   @Override
   public boolean isLeaf()
   {
      // Only a loaded node with no tree children is a leaf; unloaded or loading nodes never are,
      // and a loaded node holding only files or links is.
      return loadState == TreeTableUiLoadState.LOADED && treeChildren.isEmpty();
   }

   @Override
   public boolean isDeleted()
   {
      return false;
   }

   @Override
   public void loading()
   {
      // Only the load state changes and a state event fires; children stay as they are until
      // loaded is called.
      loadState = TreeTableUiLoadState.LOADING;
      fireStateChanged();
   }

   private void loadChildren(List<FilesUiTableEntry> children)
   {
      // Old children are detached before the new list is attached, so entries missing from the new
      // list lose their parent link.
      treeChildrenDetach(this.children);

      // This count only sets the list capacity; links are counted here but dropped by the visitor,
      // so the capacity can exceed the final size.
      int treeChildCount = 0;
      for (FilesUiEntry child : children)
      {
         if (child instanceof FilesUiTreeEntry)
         {
            treeChildCount++;
         }
      }
      final ArrayList<FilesUiNode> treeChildren = Lists.newArrayListWithCapacity(treeChildCount);
      // Items are ignored and link nodes are skipped, so links show in the table but never as tree
      // branches.
      final FilesUiTableEntryVisitor treeChildBuilder = new FilesUiTableEntryVisitor()
      {
         @Override
         public void visit(FilesUiItem item)
         {
            // ignore
         }

         @Override
         public void visit(FilesUiNode item)
         {
            if (item.getType() != Type.LINK)
            {
               treeChildren.add(item);
            }
         }
      };
      for (FilesUiTableEntry child : children)
      {
         child.accept(treeChildBuilder);
      }
      treeChildrenAttach(children);

      // The given list is stored as is; forget later removes entries from it in place, so it has
      // to support removal.
      this.children = children;
      this.treeChildren = treeChildren;
   }

   @Override
   public void loaded(List<FilesUiTableEntry> children)
   {
      // A second loaded call is ignored while LOADED; new children need unload first.
      if (loadState == TreeTableUiLoadState.LOADED)
      {
         // already loaded
         return;
      }

      loadChildren(children);

      // Cached state is reset before the state becomes LOADED and the structure event fires, so
      // listeners see current rules.
      resetState();
      loadState = TreeTableUiLoadState.LOADED;

      fireStructureChanged();
   }

   @Override
   public void unload()
   {
      // Both child lists become empty and the state goes back to UNLOADED, so a later loaded call
      // is accepted again.
      children = Collections.emptyList();
      treeChildren = Collections.emptyList();
      loadState = TreeTableUiLoadState.UNLOADED;

      fireStructureChanged();
   }
      
   public Optional<Error> getError()
   {
      return error;
   }

   @Override
   public boolean isForegroundGrayedOut()
   {
      // SCAN_ERROR, META_ERROR and PROCESS_ERROR keep normal text; every other error, including
      // the default branch, greys it out.
      if (error.isPresent())
      {
         switch (error.get())
         {
            case SCAN_ERROR:
            case META_ERROR:
            case PROCESS_ERROR:
               return false;

            case OFFLINE:
            case LOGICAL:
            case PROCESS_FATAL:
            case SERVER_FATAL:
            case UNKNOWN:
            default:
               return true;
         }
      }

      // Only reached when there is no error, so this returns false.
      return error.isPresent();
   }

   @Override
   public List<FilesUiTableEntry> getTableChildren()
   {
      return children;
   }

   @Override
   public List<FilesUiNode> getTreeChildren()
   {
      return treeChildren;
   }

   /**
    * Every selection change follows the same order: drop cached state, update the shared state
    * model, then fire a state change so renderers read the new rule.
    */
   public void include()
   {
      resetState();
      stateModel.include(this);
      fireStateChanged();
   }

   public void include(ItemNameFilter filter)
   {
      resetState();
      stateModel.include(this, filter);
      fireStateChanged();
   }

   public void exclude()
   {
      resetState();
      stateModel.exclude(this);
      fireStateChanged();
   }

   public void exclude(ItemNameFilter filter)
   {
      resetState();
      stateModel.exclude(this, filter);
      fireStateChanged();
   }

   public void remove()
   {
      resetState();
      stateModel.removeRule(this);
      fireStateChanged();
   }

   public void remove(ItemNameFilter filter)
   {
      resetState();
      stateModel.removeRule(this, filter);
      fireStateChanged();
   }

   public void clear()
   {
      resetState();
      stateModel.clear(this);
      fireStateChanged();
   }

   @Override
   public void resetStateLocal()
   {
      rule = null;
   }

   public void forget()
   {
      // Removal is done by the parent's forget(child), which also fires the removal events.
      final TreeTableUiTreeEntry parent = getParent();
      parent.forget(this);
   }

   @Override
   public void forget(FilesUiTableEntry child)
   {
      // indexOf compares with equals; a child not found is ignored and no event fires.
      int index = children.indexOf(child);
      if (index >= 0)
      {
         resetStateLocal();
         // The child's own cached rule and its state model rules are cleared before it is taken
         // out.
         stateModel.clear(child);

         children.remove(index);
         // Clears the child's parent link so it no longer points at this node.
         child.treeAttach(null, null);
         fireChildRemoved();

         // Looked up again because treeChildren skips files and links, so positions differ: a
         // folder at table index 3 after two files and a link is at tree index 0, and that tree
         // index is what fireTreeChildRemoved gets.
         index = treeChildren.indexOf(child);
         if (index >= 0)
         {
            treeChildren.remove(index);
            fireTreeChildRemoved(index, (FilesUiTreeEntry) child);
         }
      }
   }

   @Override
   public Optional<UiText> getErrorMessage()
   {
      // Empty when there is no error or when the error is LOGICAL, which has no message.
      return getError().flatMap(this::getErrorMessage);
   }

   private Optional<UiText> getErrorMessage(Error error)
   {
      switch (error)
      {
         case SCAN_ERROR:
            return Optional.of(UiText.resource("ui.files.node.scan.error"));

         case META_ERROR:
            return Optional.of(UiText.resource("ui.files.node.meta.error"));

         case PROCESS_ERROR:
            return Optional.of(UiText.resource("ui.files.node.process.error"));

         case OFFLINE:
            return Optional.of(UiText.resource("ui.files.node.offline"));

         case LOGICAL:
            return Optional.empty(); // no message

         case PROCESS_FATAL:
            return Optional.of(UiText.resource("ui.files.node.process.fatal"));

         case SERVER_FATAL:
            return Optional.of(UiText.resource("ui.files.node.server.fatal"));

         case UNKNOWN:
         default:
            return Optional.of(UiText.resource("ui.files.node.error.unknown"));
      }
   }

   @Override
   public UiImage getImage()
   {
      // The rule result picks the image inside whichever image set the type selects below.
      final TreeUiRule.Result rule = getRule().getResult();

      final UiNodeImages nodeImages;
      // LOCAL and SPECIAL share the local volume images, NETWORK uses the network volume images,
      // and folders, links and mounts use the plain node images.
      switch (type)
      {
         case LOCAL:
         case SPECIAL:
            nodeImages = images.localVolume();
            break;

         case NETWORK:
            nodeImages = images.networkVolume();
            break;

         case FOLDER:
         case LINK:
         case MOUNT:
         default:
            nodeImages = images.node();
            break;
      }

      // A LOGICAL error overrides the rule and always shows the logical image; any other error
      // still shows the rule image.
      if (Optional.of(Error.LOGICAL).equals(getError()))
      {
         return nodeImages.logical();
      }
      else
      {
         return nodeImages.getImage(rule);
      }
   }

   @Override
   public OptionalLong getSize()
   {
      // Nodes carry no size, so their size column stays empty.
      return OptionalLong.empty();
   }

   @Override
   public UiText getTypeInfo()
   {
      switch (type)
      {
         case LOCAL:
            return VOLUME_TYPE_INFO;

         case SPECIAL:
            return SPECIAL_TYPE_INFO;

         case NETWORK:
            return NETWORK_TYPE_INFO;

         case LINK:
            return LINK_TYPE_INFO;

         case FOLDER:
            return FOLDER_TYPE_INFO;

         case MOUNT:
            return MOUNT_TYPE_INFO;

         default:
            return null;
      }
   }

   @Override
   public UiText getToolTipText()
   {
      // Profile exclusion is checked before profile inclusion, then the user global exclusion;
      // otherwise the general table tooltip is shown.
      final TreeUiRule rule = getRule();
      if (rule.isExcludedByProfile())
      {
         return UiText.resource("ui.files.node.profile.excluded");
      }
      else if (rule.isIncludedByProfile())
      {
         return UiText.resource("ui.files.node.profile.included");
      }
      else if (rule.isExcludedByUserGlobal())
      {
         return UiText.resource("ui.files.node.user.global.excluded");
      }
      else
      {
         return UiText.resource("ui.files.table.tooltip");
      }
   }

   @Override
   public void accept(FilesUiTableEntryVisitor visitor)
   {
      visitor.visit(this);
   }

   @Override
   public void accept(FilesUiTreeEntryVisitor visitor)
   {
      visitor.visit(this);
   }

   @Override
   public void accept(FilesUiEntryVisitor visitor)
   {
      visitor.visit(this);
   }
}
