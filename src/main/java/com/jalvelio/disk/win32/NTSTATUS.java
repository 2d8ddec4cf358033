/*
 * Wraps a raw status code from a native NT call and checks whether it equals one of five known
 * codes. Any other value makes every predicate false and can only be read through getCode. Because
 * comparisons use ==, codes with the high bit set match even though Java treats them as negative
 * ints.
 */
package com.jalvelio.disk.win32;

public class NTSTATUS {
    private static final int STATUS_SUCCESS = 0x00000000;
    private static final int STATUS_BUFFER_OVERFLOW = 0x80000005;
    private static final int STATUS_NO_MORE_FILES = 0x80000006;
    private static final int STATUS_INVALID_PARAMETER = 0xC000000D;
    private static final int STATUS_NO_MEMORY = 0xC0000017;

    private final int code;

    NTSTATUS(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return this.code == STATUS_SUCCESS;
    }

    public boolean isNoMemory() {
        return this.code == STATUS_NO_MEMORY;
    }

    public boolean isInvalidParameter() {
        return this.code == STATUS_INVALID_PARAMETER;
    }

    public boolean isNoMoreFiles() {
        return this.code == STATUS_NO_MORE_FILES;
    }

    public boolean isBufferOverflow() {
        return this.code == STATUS_BUFFER_OVERFLOW;
    }


}
