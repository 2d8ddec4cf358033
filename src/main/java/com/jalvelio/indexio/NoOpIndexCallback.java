/*
 * IndexCallback whose methods all ignore their arguments; its shared INSTANCE is the default
 * callback for IndexWriter and its builder when no other is set.
 */
package com.jalvelio.indexio;

import com.jalvelio.index.IndexNodeCommonEntry;

import java.io.IOException;

class NoOpIndexCallback implements IndexCallback {

  public static final IndexCallback INSTANCE = new NoOpIndexCallback();

  @Override
  public void header(IndexHeader header) {
  }

  @Override
  public void node(long position, IndexNodeCommonEntry nodeEntry, int nodeId) throws IOException {
  }

  @Override
  public void nodeListingStart(long position) throws IOException {
  }

  @Override
  public void footer(long position, IndexFooter footer, ExtraMapCache extraCache) throws IOException {
  }
}
