/*
 * Double-dispatch target with one overload for each result class; there is no overload for
 * ReferenceResult.
 */
package com.jalvelio.payload;

public interface PayloadEntryReaderResultVisitor {

    void visit(EntryResult result);

    void visit(ThumbprintResult result);

    void visit(HeartbeatResult result);

    void visit(PaddingResult result);

    void visit(EndOfEntriesResult result);

}
