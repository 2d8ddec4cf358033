/*
 * Describes one extra-map key together with whether its values are deduplicated.
 * ExtraMapCache.Builder turns each one into a KeyCache, and AbstractIndexReader reads a list of
 * them from the index header.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

public class ExtraKeyInfo
{
   private final String      key;
   private final boolean     deduplicated;

   public ExtraKeyInfo( String key, boolean deduplicated )
   {
      Preconditions.checkNotNull( key, "key" );
      this.key = key;
      this.deduplicated = deduplicated;
   }

   public String getKey()
   {
      return key;
   }

   public boolean isDeduplicated()
   {
      return deduplicated;
   }

   /**
    * Two infos are equal only when both the key and the deduplication flag match, so the same key
    * with different flags counts as distinct.
    */
   @Override public boolean equals( Object o )
   {
      if ( this == o ) return true;
      if ( o == null || getClass() != o.getClass() ) return false;

      ExtraKeyInfo that = (ExtraKeyInfo) o;

      return deduplicated == that.deduplicated && key.equals( that.key );

   }

   @Override public int hashCode()
   {
      int result = key.hashCode();
      result = 31 * result + (deduplicated ? 1 : 0);
      return result;
   }

   @Override public String toString()
   {
      return "ExtraKeyInfo{" + "key='" + key + '\'' + ", deduplicated=" + deduplicated
             + '}';
   }
}
