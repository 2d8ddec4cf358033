/*
 * Node of a VSS component tree, pairing a path and writer metadata with an optional backup
 * component and child nodes. Flattening by predicate, selection filtering and attaching backup
 * components never modify a node. Instead they build new nodes recursively, reusing the path and
 * metadata. Lookups and traversals walk children depth-first. The backup inclusion methods split
 * the tree at the first node on each branch whose metadata is selectable for backup.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public class VssTreeComponentModel {
	
	private final TreePath path;
	private final VssWriterMetadataComponent metadata;
	private final Optional<VssWriterComponent> backupComponent;
	private final Collection<VssTreeComponentModel> children;
	
	public VssTreeComponentModel(
			TreePath path, VssWriterMetadataComponent metadata,
			Optional<VssWriterComponent> backupComponent,
			Collection<VssTreeComponentModel> children) {
		super();
		
		Preconditions.checkNotNull(path, "path");
		Preconditions.checkNotNull(metadata, "metadata");
		Preconditions.checkNotNull(backupComponent, "backupComponent");
		Preconditions.checkNotNull(children, "children");
		
		this.path = path;
		this.metadata = metadata;
		this.backupComponent = backupComponent;
		this.children = children;
	}
	
	public TreePath getPath() {
		return path;
	}
	
	public VssWriterMetadataComponent getMetadata() {
		return metadata;
	}
	
	public Optional<VssWriterComponent> getBackupComponent() {
		return backupComponent;
	}
	
	/**
	 * Descends only into the first child whose path is a prefix of the target. If that subtree
	 * lacks an exact match, the result is empty and later siblings are not tried.
	 */
	public Optional<VssTreeComponentModel> findByPath(TreePath componentPath) {
		if(path.equals(componentPath)) {
			return Optional.of(this);
		} else {
			for(VssTreeComponentModel child : children) {
				if(componentPath.startsWith(child.getPath())) {
					return child.findByPath(componentPath);
				}
			}
		}
		
		return Optional.empty();
	}
	
	/**
	 * Flattens the subtree to the nodes the predicate accepts. An accepted node is copied with
	 * only its accepted descendants as children, while a rejected node is replaced by those
	 * descendants. For A (accepted) over B (rejected) over C (accepted), the result is A with
	 * child C.
	 */
	List<VssTreeComponentModel> all(Predicate<VssTreeComponentModel> predicate)
	{
		List<VssTreeComponentModel> children = allChildren(predicate);
		
		if(predicate.test(this)) {
			return Collections.singletonList(new VssTreeComponentModel(path, metadata, backupComponent, children));
		} else {
			return children;
		}
	}
	
	private List<VssTreeComponentModel> allChildren(Predicate<VssTreeComponentModel> predicate) {
		ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
		
		for(VssTreeComponentModel child : children) {
			child.all(predicate).forEach(builder::add);
		}
		
		return builder.build();
	}
	
	/**
	 * A selectable node asks the selection model. No drops the node and its subtree; Maybe drops
	 * the node but keeps its filtered children; Yes keeps it and marks its descendants as under a
	 * selected ancestor. A non-selectable node below a selectable ancestor is kept only when that
	 * ancestor was selected, otherwise its children are lifted. With no selectable ancestor, the
	 * node is always kept as structure.
	 */
	List<VssTreeComponentModel> filterOnSelection(
			boolean selectableAncestorFound, boolean ancestorSelected,
			SelectionModel selectionModel,
			Predicate<VssWriterMetadataComponent> selectable) {
		if(selectable.test(metadata)) {
			InclusionResult result = selectionModel.isIncluded(new SelectionNode(path));
			
			switch(result) {
			case No:
				return Collections.emptyList();
				
			case Maybe:
				return filterChildrenOnSelection(true, false, selectionModel, selectable);
				
			case Yes:
				return Collections.singletonList(new VssTreeComponentModel(
						path, metadata, backupComponent,
						filterChildrenOnSelection(true, true, selectionModel, selectable))
					);
			}
		}
		
		if(selectableAncestorFound) {
			if(ancestorSelected) {
				return Collections.singletonList(new VssTreeComponentModel(
						path, metadata, backupComponent,
						filterChildrenOnSelection(true, true, selectionModel, selectable))
					);
			} else {
				return filterChildrenOnSelection(true, false, selectionModel, selectable);
			}
		} else {
			return Collections.singletonList(new VssTreeComponentModel(
					path, metadata, backupComponent,
					filterChildrenOnSelection(false, ancestorSelected, selectionModel, selectable)));
		}
	}
	
	/**
	 * Concatenates each child's result in child order; a child may contribute zero, one or several
	 * nodes.
	 */
	List<VssTreeComponentModel> filterChildrenOnSelection(
			boolean selectableAncestorFound, boolean ancestorSelected,
			SelectionModel selectionModel,
			Predicate<VssWriterMetadataComponent> selectable) {
		ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
		
		for(VssTreeComponentModel child : children) {
			child.filterOnSelection(selectableAncestorFound, ancestorSelected, selectionModel, selectable).forEach(builder::add);
		}
		
		return builder.build();
	}
	
	/**
	 * Pre-order traversal: the visitor sees this node before any descendant.
	 */
	public void accept(VssTreeEntryVisitor visitor) {
		visitor.visit(this);
		
		children.forEach(c -> c.accept(visitor));
	}
	
	/**
	 * Returns this node alone when it is selectable. Otherwise it returns this node followed by
	 * the results of its children, so each branch stops at its first selectable node.
	 */
	List<VssTreeComponentModel> getExplicitlyIncludedComponentsForBackup() {
		if(metadata.isSelectableForBackup()) {
			return Collections.singletonList(this);
		} else {
			ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
			builder.add(this);
			
			for(VssTreeComponentModel child : children) {
				child.getExplicitlyIncludedComponentsForBackup().forEach(builder::add);
			}
			
			return builder.build();
		}
	}
	
	/**
	 * For a selectable node, collects every descendant in pre-order, excluding the node itself; a
	 * non-selectable node yields nothing. The adapter leaves the other visit methods as no-ops.
	 */
	public Iterable<VssTreeComponentModel> getImplicitlyIncludedComponentsForBackup() {
		if(metadata.isSelectableForBackup()) {
			ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
			VssTreeEntryVisitorAdapter collector = new VssTreeEntryVisitorAdapter() {
				public void visit(VssTreeComponentModel componentModel) {
					builder.add(componentModel);
				}
			};
			
			children.forEach(c -> c.accept(collector));
			
			return builder.build();
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Rebuilds the tree bottom-up, setting each node's backup component from an exact path match
	 * in the map. A node without an entry gets an empty Optional even if it had a component
	 * before.
	 */
	VssTreeComponentModel associate(Map<TreePath, VssWriterComponent> backupComponents) {
		ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
		for(VssTreeComponentModel child : this.children) {
			builder.add(child.associate(backupComponents));
		}
		
		Optional<VssWriterComponent> backupComponent = Optional.ofNullable(backupComponents.get(this.path));
		return new VssTreeComponentModel(this.path, this.metadata, backupComponent, builder.build());
	}
}
