/*
 * Produces an ExtraMapCache with one read call, which may throw IOException.
 */
package com.jalvelio.indexio;

import java.io.IOException;

interface ExtraMapCacheReader
{
   ExtraMapCache read() throws IOException;
}
