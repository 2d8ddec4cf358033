/*
 * Visitor with one callback per VSS tree node kind: writer, writer instance and component.
 */
package com.jalvelio.vss.model;

public interface VssTreeEntryVisitor {
	void visit(VssTreeWriterModel writerModel);
	
	void visit(VssTreeWriterInstanceModel instanceModel);
	
	void visit(VssTreeComponentModel componentModel);
}
