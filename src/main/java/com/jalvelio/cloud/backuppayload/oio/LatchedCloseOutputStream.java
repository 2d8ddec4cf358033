package com.jalvelio.cloud.backuppayload.oio;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * The {@code LatchedCloseOutputStream} is a wrapper for an output stream.
 * The stream is released by calling {@link #releasingClose()}; a call to
 * {@link #close()} closes the delegate and then blocks until the stream
 * has been released, rethrowing any exception recorded while closing.
 * 
 */
class LatchedCloseOutputStream extends OutputStream {
  private final OutputStream delegate;
  private final CountDownLatch latch = new CountDownLatch(1);
  private IOException closeEx;
  /**
   * closeEx is written from both close and releasingClose, possibly on different threads, so
   * access is guarded by this lock.
   */
  private final Object closeExLock = new Object();
  
  /**
   * Creates a new {@code LatchedCloseOutputStream} decorating the specified
   * output stream.
   * 
   * @param delegate the decorated output stream.
   */
  LatchedCloseOutputStream(OutputStream delegate) {
    this.delegate = delegate;
  }

  @Override
  public void write(int b) throws IOException {
    delegate.write(b);
  }

  @Override
  public void write(@Nonnull byte[] b) throws IOException {
    delegate.write(b);
  }

  @Override
  public void write(@Nonnull byte[] b, int off, int len) throws IOException {
    delegate.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    delegate.flush();
  }

  /**
   * The delegate is closed first, then the caller waits for releasingClose; any exception recorded
   * by either side before the wait ends is rethrown.
   */
  @Override
  public void close() throws IOException {
    try {
      delegate.close();
    }
    catch (IOException ex) {
      setCloseEx(ex);
    }
    finally {
      try {
        latch.await();
      }
      catch (InterruptedException ex) {
        // Interruption is reported as an IOException, keeping the original as the cause, so close
        // keeps its declared signature.
        var ex2 = new InterruptedIOException();
        ex2.initCause(ex);
        setCloseEx(ex2);
      }
      finally {
        throwCloseEx();
      }
    }
  }
  
  private void throwCloseEx() throws IOException {
    synchronized (closeExLock) {
      if (null != closeEx) {
        throw closeEx;
      }
    }    
  }
  
  private void setCloseEx(IOException ex) {
    synchronized (closeExLock) {
      // The first exception is the one thrown; later ones are attached as suppressed.
      if (null != closeEx) {
        closeEx.addSuppressed(ex);
      }
      else {
        closeEx = ex;
      }
    }
  }
  
  /**
   * "Releasing" closes the stream. This method counts down this instance's
   * latch and closes the delegate stream.
   * <p>
   * Calls to {@link #close()} block until this method has been called.
   */
  void releasingClose() {
    // The latch is released before closing, so a waiting close wakes even if the delegate close
    // below fails.
    latch.countDown();
    try {
      delegate.close();
    }
    catch (IOException ex) {
      setCloseEx(ex);
    }
  }
}
