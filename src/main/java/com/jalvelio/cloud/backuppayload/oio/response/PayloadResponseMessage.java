package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * A message the storage platform sends back on a backup payload connection. Each message starts
 * with a one-byte code (see {@link PayloadResponseMessageReader}) followed by its big-endian
 * fields.
 */
public interface PayloadResponseMessage
{
    /**
     * Dispatches this message to the visitor method for its type.
     */
    void accept(PayloadResponseMessageVisitor visitor);
}
