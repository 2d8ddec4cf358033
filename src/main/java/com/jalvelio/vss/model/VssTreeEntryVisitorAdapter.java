/*
 * No-op implementation of every visit method, so subclasses override only the node kinds they
 * handle.
 */
package com.jalvelio.vss.model;

public abstract class VssTreeEntryVisitorAdapter implements VssTreeEntryVisitor {
	public void visit(VssTreeWriterModel writerModel) {
	}
	
	public void visit(VssTreeWriterInstanceModel instanceModel) {
	}
	
	public void visit(VssTreeComponentModel componentModel) {
	}
}
