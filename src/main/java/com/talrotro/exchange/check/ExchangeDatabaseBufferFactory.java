/*
 * Supplies a VirtualBuffer of a requested byte size, letting tests substitute the native page
 * buffer.
 */
package com.talrotro.exchange.check;

import com.talrotro.common.win32.VirtualBuffer;

interface ExchangeDatabaseBufferFactory {
    VirtualBuffer allocate(final int size);
}
