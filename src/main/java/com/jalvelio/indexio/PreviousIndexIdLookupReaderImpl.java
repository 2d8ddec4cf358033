package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Random access view of the lookup file: the id for a current entry is the 4-byte int at its slot
 * after the header, read on demand instead of loading the whole array.
 */
public class PreviousIndexIdLookupReaderImpl
    implements PreviousIndexIdLookupReader
{
  private final PreviousIndexIdLookupDataInput dataInput;
  private long headerOffset;

  private PreviousIndexIdLookupHeader header;

  public PreviousIndexIdLookupReaderImpl(PreviousIndexIdLookupDataInput dataInput)
  {
    this.dataInput = dataInput;
  }

  @Override
  public PreviousIndexIdLookupHeader readHeader() throws IOException
  {
    header = dataInput.readHeader();
    // remember offset where the header ended and ids are starting
    headerOffset = dataInput.position();
    return header;
  }

  /**
   * Replacement for retrieving a value from an int array
   * previousIndexLookup[currentId]
   */
  @Override
  public int getPreviousId(int currentId) throws IOException
  {
    Preconditions.checkNotNull(header, "Lookup header should have be read before requesting previous ids");
    // each id is 4 bytes
    long indexIdOffset = currentId * 4L;
    // Seeks from the remembered header end, so readHeader must run on the same input first; a
    // negative id gives an offset before the ids.
    dataInput.seek(headerOffset + indexIdOffset);
    return dataInput.readInt();
  }

  @Override
  public void close() throws IOException
  {
    dataInput.close();
  }
}
