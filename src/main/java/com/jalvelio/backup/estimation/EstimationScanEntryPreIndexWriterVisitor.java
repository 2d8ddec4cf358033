/*
 * Writes every index entry it visits straight to an IndexOutput, with one writer call for each
 * entry kind. Items, links, nodes and the listing-start, listing-end and node-end markers
 * therefore reach the output in visiting order. I/O failures are rethrown unchecked: an
 * interrupted write becomes PayloadInterruptedException, and any other IOException becomes
 * PayloadProduceException, wrapping the original.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.indexio.IndexOutput;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Write a non-optimized index for reuse in actual scan.
 */
public class EstimationScanEntryPreIndexWriterVisitor implements IndexEntryVisitor {

    private final IndexOutput indexWriter;

    public EstimationScanEntryPreIndexWriterVisitor(IndexOutput indexWriter) {

        this.indexWriter = indexWriter;
    }

    private void writeItem(IndexItemCommonEntry item) throws IOException {
        indexWriter.writeItem(item);
    }

    public void visit(IndexItemCommonEntry indexItemEntry) {
        try {
            writeItem(indexItemEntry);
        } catch (InterruptedIOException e) {
            // InterruptedIOException extends IOException, so this catch must come first. If the
            // order were reversed, the compiler would reject the second catch as already caught.
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    public void visit(IndexLinkCommonEntry indexLinkEntry) {
        try {
            indexWriter.writeLink(indexLinkEntry);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    public void visit(IndexNodeCommonEntry indexNodeEntry) {
        try {
            indexWriter.writeNode(indexNodeEntry);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        try {
            // The start marker entry is handed to the writer, unlike the two end markers below.
            indexWriter.writeNodeListingStart(entry);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        try {
            // The end marker carries nothing to write, so only the call is made and the entry
            // itself is not passed on.
            indexWriter.writeNodeListingEnd();
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        try {
            // As with the listing end, only the marker call is written, not the entry.
            indexWriter.writeNodeEnd();
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }
}
