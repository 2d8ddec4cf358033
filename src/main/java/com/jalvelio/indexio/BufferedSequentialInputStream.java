/*
 * Supplies an InputStream as the raw source for the buffered sequential reader base class, with a
 * 64 KiB buffer.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

class BufferedSequentialInputStream extends AbstractBufferedSequentialInput
{
   private final InputStream input;

   BufferedSequentialInputStream( InputStream input )
   {
      this( input, 65536 );
   }

   private BufferedSequentialInputStream( InputStream input, int bufferSize )
   {
      super( bufferSize );
      Preconditions.checkNotNull( input, "input" );
      this.input = input;
   }

   protected int readInput( byte[] b, int off, int len ) throws IOException
   {
      return input.read( b, off, len );
   }

   /**
    * InputStream.skip may skip fewer bytes than asked, so the count returned can be less than
    * length.
    */
   protected int skipInput( int length ) throws IOException
   {
      return (int) input.skip( length );
   }

   @Override public void close() throws IOException
   {
      input.close();
   }
}
