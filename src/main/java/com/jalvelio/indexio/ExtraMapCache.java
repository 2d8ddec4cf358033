/*
 * Keeps a per-key cache of byte-array values for each extra-map key, looked up by content or by
 * position. The outer list fixes each key's short index, which indexOf finds and get resolves, and
 * keys must be unique. A KeyCache either starts empty and grows through add, up to DEDUPE_LIMIT
 * values unless the limit is skipped, or is built from a fixed value list and then ignores add.
 * Builder collects ExtraKeyInfo entries, rejecting duplicate keys, and produces the cache.
 */
package com.jalvelio.indexio;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtraMapCache
{
   private final ImmutableList<KeyCache> keys;

   public ExtraMapCache( ImmutableList<KeyCache> keys )
   {
      Preconditions.checkNotNull( keys, "keys" );
      checkUnique( keys );
      this.keys = keys;
   }

   /**
    * Rejects a list in which two caches share a key, since indexOf would only ever find the first
    * of them.
    */
   private void checkUnique( ImmutableList<KeyCache> keys )
   {
      Set<String> set = Sets.newHashSet();
      for( KeyCache entry : keys )
      {
         final String key = entry.getKey();
         if ( set.contains( key ) ) {
            throw new IllegalArgumentException( "duplicate key=" + key );
         }
         set.add( key );
      }
   }

   /**
    * The size is cast to short to match the short indexes used by indexOf and get.
    */
   public short keyCount()
   {
      return (short) keys.size();
   }

   /**
    * Scans in list order and returns -1 for an unknown key; with keys A, B, C, indexOf("C")
    * returns 2.
    */
   public short indexOf( String key )
   {
      short index = 0;
      for( KeyCache cache : keys )
      {
         if ( key.equals( cache.getKey() ) ) {
            return index;
         }
         index++;
      }
      return -1;
   }

   public KeyCache get( short index )
   {
      return keys.get( index );
   }

   @Override public boolean equals( Object o )
   {
      if ( this == o ) return true;
      if ( o == null || getClass() != o.getClass() ) return false;

      ExtraMapCache cache = (ExtraMapCache) o;

      // Caches are compared in order, so the same key caches in a different order are unequal.
      if ( !Iterables.elementsEqual(keys, cache.keys) ) return false;

      return true;
   }

   @Override public int hashCode()
   {
      return Objects.hashCode( keys );
   }

   public static class KeyCache
   {
      public static final byte FULL = 0;
      public static final byte REF16 = 1;
      public static final byte REF32 = 2;
      public static final byte LRG_ARRAY = 3;

      /**
       * Once a cache holds this many values, add stops storing new ones unless the caller skips
       * the limit.
       */
      public static final int DEDUPE_LIMIT = 65536;

      private final String key;
      private final boolean deduplicated;
      /**
       * A value's position in this list is its index; lookup maps the content back to that
       * position.
       */
      private final List<byte[]> values;
      private final Map<KeyValue,Integer> lookup;
      /**
       * True for caches built from a given value list, which add then leaves unchanged.
       */
      private final boolean ignoreAdd;

      public KeyCache( String key, boolean deduplicated )
      {
         // Deduplicated caches start with a growable list; the others get an empty list, because
         // the private constructor requires non-deduplicated caches to hold no values.
         this( key, deduplicated, deduplicated ? Lists.<byte[]>newArrayList() : Collections.<byte[]>emptyList(), false );
      }

      public KeyCache( String key, boolean deduplicated, ImmutableList<byte[]> values )
      {
         this( key, deduplicated, values, true );
      }

      private KeyCache( String key, boolean deduplicated, List<byte[]> values, boolean ignoreAdd )
      {
         Preconditions.checkNotNull( key, "key" );
         Preconditions.checkNotNull( values, "values" );
         if ( !deduplicated ) {
            Preconditions.checkArgument( values.isEmpty(), "values should be empty" );
         }
         this.key = key;
         this.deduplicated = deduplicated;
         this.values = values;
         this.ignoreAdd = ignoreAdd;
         // lookup is filled from values in order, so a value that appears twice maps to its later
         // index.
         this.lookup = Maps.newHashMapWithExpectedSize( values.size() );

         for( int i = 0; i < values.size(); i++ )
         {
            this.lookup.put( new KeyValue( values.get( i ) ), i );
         }
      }

      public int valueCount()
      {
         return values.size();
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
       * Matches by content rather than array identity, through KeyValue; returns -1 when the value
       * is absent.
       */
      public int indexOf( byte[] value )
      {
         Preconditions.checkNotNull( value, "value" );
         Integer index = lookup.get( new KeyValue( value ) );
         return index == null ? -1 : index.intValue();
      }

      /**
       * The new value's index is the list size before the append; a cache holding 3 values gives
       * the new one index 3. Arrays are kept by reference and hashed by content, so callers must
       * not change them after adding.
       */
      public void add( byte[] value, boolean skipDedupeLimit )
      {
         if(ignoreAdd) {
            return;
         }

         int size = values.size();
         // At the limit the value is silently dropped, so a later indexOf returns -1 for it.
         if ( size >= DEDUPE_LIMIT && !skipDedupeLimit ) {
            return;
         }
         values.add( value );
         lookup.put( new KeyValue( value ), size );
      }

      /**
       * Always skips the dedupe limit.
       */
      public void add(byte[] value)
      {
         add( value, true );
      }

      public byte[] get( int index )
      {
         return values.get( index );
      }

      /**
       * Values are compared by content and in order; lookup is left out because it is derived from
       * values.
       */
      @Override public boolean equals( Object o )
      {
         if ( this == o ) return true;
         if ( o == null || getClass() != o.getClass() ) return false;

         KeyCache keyCache = (KeyCache) o;

         if ( deduplicated != keyCache.deduplicated ) return false;
         if ( ignoreAdd != keyCache.ignoreAdd ) return false;
         if ( !key.equals( keyCache.key ) ) return false;
         if ( values.size() != keyCache.values.size() ) return false;
         for ( int i = 0; i < values.size(); i++ )
         {
            final byte[] value = values.get( i );
            final byte[] other = keyCache.values.get( i );
            if ( !Arrays.equals(value, other ) )
               return false;
         }

         return true;
      }

      @Override public int hashCode()
      {
         int result = key.hashCode();
         result = 31 * result + (deduplicated ? 1 : 0);
         for( byte[] value : values ) {
            result = 31 * result + Arrays.hashCode( value );
         }
         result = 31 * result + (ignoreAdd ? 1 : 0);
         return result;
      }

      /**
       * Wraps a byte array so that HashMap keys compare and hash by content, which plain arrays do
       * not.
       */
      private static class KeyValue
      {
         private final byte[] value;

         public KeyValue( byte[] value )
         {
            this.value = value;
         }

         @Override public boolean equals( Object o )
         {
            if ( this == o ) return true;
            if ( o == null || getClass() != o.getClass() ) return false;

            KeyValue key = (KeyValue) o;

            return Arrays.equals( value, key.value );

         }

         @Override public int hashCode()
         {
            return Arrays.hashCode( value );
         }
      }
   }

   static class Builder
   {
      private final ImmutableList.Builder<KeyCache> keys = ImmutableList.builder();
      private final Set<String> keySet = Sets.newHashSet();

      /**
       * A duplicate key throws IllegalArgumentException before anything is added, so the builder's
       * key list stays unchanged.
       */
      public Builder add( ExtraKeyInfo info )
      {
         KeyCache element = new KeyCache( info.getKey(), info.isDeduplicated() );
         if ( keySet.contains( info.getKey() ) ) {
            throw new IllegalArgumentException( "duplicate key=" + info.getKey() );
         }
         keySet.add( info.getKey() );
         keys.add( element );
         return this;
      }

      public ExtraMapCache build()
      {
         return new ExtraMapCache( keys.build() );
      }
   }

   public static Builder builder()
   {
      return new Builder();
   }

   /**
    * Adds the keys in list order, so each key's position in the list becomes its index in the
    * built cache.
    */
   public static Builder builder( ImmutableList<ExtraKeyInfo> keys )
   {
      final Builder builder = builder();
      for ( ExtraKeyInfo key : keys )
      {
         builder.add( key );
      }
      return builder;
   }
}
