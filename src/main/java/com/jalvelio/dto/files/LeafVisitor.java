package com.jalvelio.dto.files;

/**
 * A visitor for working with nodes/links on a file system.
 */
public interface LeafVisitor {

	/**
	 * Called when a leaf's item is to be accepted by the visitor.
	 * @param item the leaf
	 */
	public void visit(LeafItem item);

	/**
	 * Called when a leaf's file/directory is to be accepted by the visitor.
	 * @param node the leaf
	 */
	public void visit(LeafNode node);

	/**
	 * Called when a leaf's mount point is to be accepted by the visitor.
	 * @param mount the leaf
	 */
	public void visit(LeafMount mount);

	/**
	 * Called when a leaf's local volume is to be accepted by the visitor.
	 * @param volume the leaf
	 */
	public void visit(LeafLocalVolume volume);

	/**
	 * Called when a leaf's special volume is to be accepted by the visitor.
	 * @param volume the leaf
	 */
	public void visit(LeafSpecialVolume volume);

	/**
	 * Called when a leaf's network volume is to be accepted by the visitor.
	 * @param volume the leaf
	 */
	public void visit(LeafNetworkVolume volume);

	/**
	 * Called when a leaf's item that was deleted is to be accepted by the visitor.
	 * @param item the leaf
	 */
	public void visit(LeafItemDeleted item);

	/**
	 * Called when a leaf's item where malware was detected is to be accepted by the visitor.
	 * @param item the leaf
	 */
	public void visit(LeafItemMalware item);

}
