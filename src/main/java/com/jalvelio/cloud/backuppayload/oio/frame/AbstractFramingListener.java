/*
 * Gives every FramingListener callback an empty body, so a subclass overrides only the events it
 * needs and ignores the rest.
 */
package com.jalvelio.cloud.backuppayload.oio.frame;

public abstract class AbstractFramingListener implements FramingListener
{
    @Override
    public void startData(int length)
    {
    }

    @Override
    public void endData(int length)
    {
    }

    @Override
    public void ping(byte[] data)
    {
    }

    @Override
    public void pong(byte[] data)
    {
    }

    @Override
    public void close(CloseReason reason, String message)
    {
    }
}
