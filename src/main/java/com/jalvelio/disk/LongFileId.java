/*
 * Wraps a long value as a FileId, where equality is judged by getId against any FileId
 * implementation.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.FileId;

public class LongFileId implements FileId {

    private final long id;

    public LongFileId(long id) {
        this.id = id;
    }

    public static FileId from(long id) {
        // A zero id maps to the shared FileId.UNKNOWN, not to a new wrapper.
        return id == 0 ? FileId.UNKNOWN : new LongFileId(id);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileId)) {
            return false;
        }
        FileId that = (FileId) o;
        return id == that.getId();
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32 bits, the same way Long.hashCode does.
        return (int) (id ^ (id >>> 32));
    }
}
