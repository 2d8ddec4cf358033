/*
 * Writes the lookup header once, then appends each previous id to the data output in call order.
 * It rejects ids that arrive before the header, and it rejects a second header; the headerWritten
 * flag is the only state and guards both.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.UUID;

/**
 * Writes the header and then each id directly to the data output.
 */
public class PreviousIndexIdLookupWriterImpl
    implements PreviousIndexIdLookupWriter
{
  private final PreviousIndexIdLookupDataOutput dataOutput;
  private boolean headerWritten;


  public PreviousIndexIdLookupWriterImpl(PreviousIndexIdLookupDataOutput dataOutput)
  {
    this.dataOutput = dataOutput;
    this.headerWritten = false;
  }

  @Override
  public void writeId(int previousId) throws IOException
  {
    Preconditions.checkState(headerWritten, "Lookup header needs to be written first, before writing ids");
    dataOutput.writeInt(previousId);
  }

  @Override
  public void writeHeader(UUID indexId) throws IOException
  {
    Preconditions.checkState(!headerWritten, "Lookup header has already been written");
    dataOutput.writeHeader(indexId);
    // Set only after the output call returns, so a header write that fails still leaves ids
    // rejected.
    headerWritten = true;
  }

  @Override
  public void close() throws IOException
  {
    dataOutput.close();
  }
}
