/*
 * Writes and reads the property id and query type of a storage property query inside a
 * caller-supplied byte array.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian buffer for the query to get storage device information.
 */
class StoragePropertyQuery {

    /**
     * The property id is the int at offset 0 and the query type the int at offset 4. The last four
     * bytes are left as the caller supplied them.
     */
    static final int SIZE_IN_BYTES = 12;
    protected final ByteBuffer data;

    /**
     * Numeric ids written by setStoragePropertyId: 0 for the device property and 6 for access
     * alignment.
     */
    static enum StoragePropertyId {
        StorageDeviceProperty(0),
        StorageAccessAlignmentProperty(6);

        private int value;

        private StoragePropertyId(int value) {
            this.value = value;
        }
    }

    static enum QueryType {
        PropertyStandardQuery(0);

        private int value;

        private QueryType(int value) {
            this.value = value;
        }
    }


    /**
     * ByteBuffer.wrap is backed by the given array, so the setters write straight into the
     * caller's bytes.
     */
    StoragePropertyQuery(byte[] data) {
        this.data = ByteBuffer.wrap(data);
        this.data.order(ByteOrder.LITTLE_ENDIAN);
    }

    int getStoragePropertyId() {
        data.position(0);
        return data.getInt();
    }

    void setStoragePropertyId(int id) {
        data.position(0);
        data.putInt(id);
    }

    void setStoragePropertyId(StoragePropertyId id) {
        setStoragePropertyId(id.value);
    }

    int getQueryType() {
        data.position(4);
        return data.getInt();
    }

    void setQueryType(int type) {
        data.position(4);
        data.putInt(type);
    }

    void setQueryType(QueryType type) {
        setQueryType(type.value);
    }

}
