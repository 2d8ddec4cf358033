/*
 * Singleton result meaning that no more entries follow; the private constructor leaves INSTANCE as
 * the only object, so identity comparison against it works.
 */
package com.jalvelio.payload;

public class EndOfEntriesResult implements PayloadEntryReaderResult {

    public final static EndOfEntriesResult INSTANCE = new EndOfEntriesResult();

    private EndOfEntriesResult() {
    }

    @Override
    public Type getType() {
        return Type.END_OF_ENTRIES;
    }

    @Override
    public void accept(PayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }

}
