/*
 * Writes node index blocks to a seekable channel at absolute positions chosen by the caller.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class ByteChannelNodeIndexDataOutput implements NodeIndexDataOutput
{
   private final SeekableByteChannel channel;

   public ByteChannelNodeIndexDataOutput( SeekableByteChannel channel )
   {
      Preconditions.checkNotNull( channel, "channel" );
      this.channel = channel;
   }

   /**
    * Setting the channel position first makes each block land at its own offset regardless of
    * earlier writes, so blocks can be written in any order.
    */
   @Override public void writeBlock( long position, ByteBuffer buffer )
         throws IOException
   {
      channel.position( position );
      channel.write( buffer );
   }

   @Override public void close() throws IOException
   {
      channel.close();
   }
}
