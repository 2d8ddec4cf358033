/*
 * Checked I/O exception with no message, thrown by ExceptionThrowingSeekableByteChannel for its
 * data, position and size operations.
 */
package com.jalvelio.common.channel;

import java.io.IOException;

public class ChannelEmptyException extends IOException
{
}
