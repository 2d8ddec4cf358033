/*
 * Decides whether a single extra-data key or a whole extra map is accepted; DEFAULT accepts every
 * one of both.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;

public interface ExtraDataKeyFilter
{
   public static final ExtraDataKeyFilter DEFAULT =
      new ExtraDataKeyFilter()
      {
         @Override public boolean accept( String key )
         {
            return true;
         }

         @Override public boolean accept( ExtraMap extra )
         {
            return true;
         }
      };

   boolean accept( String key );

   boolean accept( ExtraMap extra );
}
