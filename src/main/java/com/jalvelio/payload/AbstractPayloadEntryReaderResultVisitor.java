/*
 * Gives every visit overload of the result visitor an empty body, so a subclass overrides only the
 * result kinds it needs and silently ignores the rest.
 */
package com.jalvelio.payload;

public abstract class AbstractPayloadEntryReaderResultVisitor implements PayloadEntryReaderResultVisitor {

    @Override
    public void visit(EntryResult result) {}

    @Override
    public void visit(ThumbprintResult result) {}

    @Override
    public void visit(HeartbeatResult result) {}

    @Override
    public void visit(PaddingResult result) {}

    @Override
    public void visit(EndOfEntriesResult result) {}

}
