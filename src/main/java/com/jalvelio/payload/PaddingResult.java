/*
 * Singleton padding result carrying no data; the private constructor leaves INSTANCE as its only
 * object, and accept routes to the padding overload.
 */
package com.jalvelio.payload;

public class PaddingResult implements PayloadEntryReaderResult {

    public final static PaddingResult INSTANCE = new PaddingResult();

    private PaddingResult() {
    }

    @Override
    public Type getType() {
        return Type.PADDING;
    }

    @Override
    public void accept(PayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }

}
