/*
 * Little-endian view over a storage device descriptor buffer that reads version, size and bus type
 * at fixed offsets.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class StorageDeviceDescriptor {

    static final int SIZE_IN_BYTES = 37;
    protected final ByteBuffer data;

    StorageDeviceDescriptor(byte[] data) {
        this.data = ByteBuffer.wrap(data);
        this.data.order(ByteOrder.LITTLE_ENDIAN);
    }

    int getVersion() {
        data.position(0);
        return data.getInt();
    }

    int getSize() {
        data.position(4);
        return data.getInt();
    }

    /**
     * Reads the int at offset 28; a code that StorageBusType lacks throws IllegalStateException.
     */
    StorageBusType getBusType() {
        data.position(28);
        return StorageBusType.fromCode(data.getInt());
    }

}
