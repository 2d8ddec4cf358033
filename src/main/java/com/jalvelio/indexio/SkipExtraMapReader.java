package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;

/**
 * Index reader that just skips the extra data
 * 
 * 
 */
public class SkipExtraMapReader
    extends AbstractExtraMapReader
{
  @Override
  public ExtraMap readExtraMap(IndexDataInput input)
      throws IOException
  {
    // skip the extra map
    input.skipExtraMap();

    // this is the value that we return (since we really don't know what the original extra map was)
    return ExtraMap.empty();
  }

  @Override
  public ExtraMapCache getCache()
  {
    // we don't use any cache!!!
    return ExtraMapCache.builder().build();
  }
}
