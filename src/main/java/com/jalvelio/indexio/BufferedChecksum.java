/*
 * Wraps another Checksum and feeds it bytes in large blocks. Single bytes and small arrays collect
 * in an internal buffer (64 KiB by default) that is passed on when full, and getValue flushes the
 * remainder first so the result covers every byte.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.Memory;

import java.util.zip.Checksum;

class BufferedChecksum implements Checksum
{
   private final Checksum checksum;
   private final byte[] buffer;
   private int count;

   BufferedChecksum( Checksum checksum )
   {
      this( checksum, 65536 );
   }

   BufferedChecksum( Checksum checksum, int size )
   {
      this.checksum = checksum;
      this.buffer = Memory.newByteArray( size );
   }

   private void flush()
   {
      if ( count == 0 ) {
         return;
      }

      checksum.update( buffer, 0, count );
      count = 0;
   }

   @Override public void update( int b )
   {
      if ( count >= buffer.length ) {
         flush();
      }
      buffer[count++] = (byte) b;
   }

   /**
    * Arrays longer than the buffer bypass it after a flush, which keeps byte order intact.
    * Otherwise the buffer is topped up, handed over whole, and the rest starts a new buffer: with
    * a 65536-byte buffer, count 65000 and len 1000, 536 bytes fill it and 464 remain.
    */
   @Override public void update( byte[] b, int off, int len )
   {
      if ( len > buffer.length ) {
         flush();
         checksum.update( b, off, len );
         return;
      }

      if ( count + len > buffer.length ) {
         final int writeLength = Math.min( buffer.length - count, len );
         System.arraycopy( b, off, buffer, count, writeLength );
         checksum.update( buffer, 0, buffer.length );
         count = len - writeLength;
         System.arraycopy( b, off + writeLength, buffer, 0, count );
      } else {
         System.arraycopy( b, off, buffer, count, len );
         count += len;
      }
   }

   @Override public long getValue()
   {
      flush();
      return checksum.getValue();
   }

   /**
    * Buffered bytes are dropped, not flushed, so they never reach the wrapped checksum.
    */
   @Override public void reset()
   {
      count = 0;
      checksum.reset();
   }
}
