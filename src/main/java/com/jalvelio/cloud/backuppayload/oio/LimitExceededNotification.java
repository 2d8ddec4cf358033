package com.jalvelio.cloud.backuppayload.oio;

/**
 * Callback for reporting that the bytes written to a connection passed a limit.
 */
public interface LimitExceededNotification {
  /**
   * This method is called whenever the amount of bytes written
   * to a connection exceeds a certain limit.
   * 
   * @param transmissionWindowSize the limit.
   * @param remaining the remaining amount.
   */
  void limitExceeded(long transmissionWindowSize, long remaining);
}
