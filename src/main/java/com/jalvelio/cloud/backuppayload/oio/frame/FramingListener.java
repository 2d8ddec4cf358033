/*
 * Callbacks that FramedInputStream makes as it reads data, ping, pong and close frames.
 */
package com.jalvelio.cloud.backuppayload.oio.frame;

public interface FramingListener
{
    void startData(int length);

    void endData(int length);

    void ping(byte[] data);

    void pong(byte[] data);

    void close(CloseReason reason, String message);
}
