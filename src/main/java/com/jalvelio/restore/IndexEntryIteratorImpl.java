package com.jalvelio.restore;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexHeaderUtil;
import com.jalvelio.indexio.IndexSequentialReader;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Iterates the entries of a restored index. Read failures surface as the same unchecked restore
 * exceptions the restore calculation throws: an interrupted read as
 * {@link PayloadInterruptedException}, any other as {@link PayloadRestoreException}.
 */
public class IndexEntryIteratorImpl extends AbstractIterator<IndexEntry> implements IndexEntryIterator {
    private final IndexSequentialReader indexReader;

    public IndexEntryIteratorImpl(IndexSequentialReader indexReader) {
        this.indexReader = Preconditions.checkNotNull(indexReader, "indexReader");
    }

    /**
     * AbstractIterator calls this from hasNext(), which cannot throw checked exceptions, so read
     * failures are wrapped in unchecked restore exceptions here.
     */
    @Override
    protected IndexEntry computeNext() {
        try {
            IndexEntry entry = indexReader.readEntry();
            // A null entry marks the end of the index.
            return entry != null ? entry : endOfData();
        } catch (InterruptedIOException e) {
            // InterruptedIOException extends IOException, so this catch must stay first, or an
            // interrupted read would be reported as a restore failure.
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadRestoreException(e);
        }
    }

    @Override
    public int getIndexLastModifiedResolution() {
        // The resolution comes from the index header of this reader, not from any entry.
        return IndexHeaderUtil.getIndexLastModifiedResolution(indexReader);
    }
}
