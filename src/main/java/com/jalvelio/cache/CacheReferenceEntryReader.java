/*
 * Presents a footprint entry stored elsewhere in the file as the target of a reference record. All
 * reads and state go to a delegate reader over the referenced entry. entryCompleted seeks back to
 * just after the reference record instead of draining chunks. The item id comes from the
 * delegate's header, which CacheReader built with the reference's own item id.
 */
package com.jalvelio.cache;

import com.jalvelio.common.hash.HashType;

class CacheReferenceEntryReader extends AbstractCacheEntryReader
{
    private final CacheDataInput input;
    private final AbstractCacheEntryReader delegate;
    private final long closePosition;

    CacheReferenceEntryReader(
            CacheDataInput input,
            long closePosition,
            AbstractCacheEntryReader delegate)
    {
        this.input = input;
        this.closePosition = closePosition;
        this.delegate = delegate;
    }

    @Override
    public int getItemId()
    {
        return delegate.getItemId();
    }

    @Override
    public HashType getHashType()
    {
        return delegate.getHashType();
    }

    @Override
    public int getBlockSize()
    {
        return delegate.getBlockSize();
    }

    @Override
    State getState()
    {
        // State comes from the delegate, so CacheReader's ERROR check reflects footprint read
        // failures; entryCompleted here never changes it.
        return delegate.getState();
    }

    @Override
    public void reset()
    {
        delegate.reset();
    }

    @Override
    public byte[] readFootprint(byte[] data)
    {
        return delegate.readFootprint(data);
    }

    @Override
    void entryCompleted()
    {
        // A seek suffices because the reference record has no chunks, and the next entry starts
        // here wherever the delegate left the input.
        input.seek(closePosition);
    }
}
