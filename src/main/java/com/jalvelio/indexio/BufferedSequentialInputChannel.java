/*
 * Supplies a SeekableByteChannel as the raw source for the buffered sequential reader base class,
 * with a 64 KiB buffer.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

class BufferedSequentialInputChannel extends AbstractBufferedSequentialInput
{
   private final SeekableByteChannel input;

   BufferedSequentialInputChannel( SeekableByteChannel input )
   {
      this( input, 65536 );
   }

   private BufferedSequentialInputChannel( SeekableByteChannel input, int bufferSize )
   {
      super( bufferSize );
      Preconditions.checkNotNull( input, "input" );
      this.input = input;
   }

   protected int readInput( byte[] b, int off, int len ) throws IOException
   {
      // The wrapped region lets the channel fill the caller's array directly; a result of -1 marks
      // the end of the channel.
      return input.read( ByteBuffer.wrap( b, off, len ) );
   }

   /**
    * Skips by moving the channel position and reports the full length as skipped, even past the
    * channel's end.
    */
   protected int skipInput( int length ) throws IOException
   {
      input.position( input.position() + length );
      return length;
   }

   @Override public void close() throws IOException
   {
      input.close();
   }
}
