/*
 * Forwards every IndexOutput call unchanged to a wrapped output, including close. A subclass can
 * therefore override only the calls it wants to change or observe and inherit the rest. Because
 * the base behaviour is pure delegation, a subclass that overrides a write method must call the
 * super method itself if the entry should still reach the wrapped output.
 */
package com.jalvelio.indexio;

import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;

import java.io.IOException;

public abstract class DecoratorAdapterIndexOutput implements IndexOutput
{
   /**
    * Not null-checked here, so a null output only shows up as a NullPointerException on the first
    * forwarded call.
    */
   private final IndexOutput indexOutput;

   public DecoratorAdapterIndexOutput( IndexOutput indexOutput )
   {
      this.indexOutput = indexOutput;
   }

   @Override public void writeHeader( IndexHeader header ) throws IOException
   {
      indexOutput.writeHeader( header );
   }

   @Override public boolean isEmpty()
   {
      return indexOutput.isEmpty();
   }

   @Override public void writeNode( IndexNodeCommonEntry node ) throws IOException
   {
      indexOutput.writeNode( node );
   }

   @Override public void writeItem( IndexItemCommonEntry entry ) throws IOException
   {
      indexOutput.writeItem( entry );
   }

   @Override public void writeLink( IndexLinkCommonEntry entry ) throws IOException
   {
      indexOutput.writeLink( entry );
   }

   @Override public void writeNodeListingStart( IndexNodeListingStartMarkerEntry entry )
         throws IOException
   {
      indexOutput.writeNodeListingStart( entry );
   }

   @Override public void writeNodeListingEnd() throws IOException
   {
      indexOutput.writeNodeListingEnd();
   }

   @Override public void writeNodeEnd() throws IOException
   {
      indexOutput.writeNodeEnd();
   }

   @Override public void writeEndOfEntries() throws IOException
   {
      indexOutput.writeEndOfEntries();
   }

   @Override public void writeFooter( IndexFooter footer ) throws IOException
   {
      indexOutput.writeFooter( footer );
   }

   @Override public void close() throws IOException
   {
      indexOutput.close();
   }
}
