/*
 * Wraps a backup stream attribute bit mask and tests it for the sparse flag.
 */
package com.jalvelio.disk.win32;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class Win32StreamAttributeSet {

    static final int STREAM_NORMAL_ATTRIBUTE = 0x0;
    static final int STREAM_MODIFIED_WHEN_READ = 0x1;
    static final int STREAM_CONTAINS_SECURITY = 0x2;
    static final int STREAM_CONTAINS_PROPERTIES = 0x4;
    static final int STREAM_SPARSE_ATTRIBUTE = 0x8;

    private final int attributes;

    /**
     * True when bit 0x8 is set, so 0x8 and 0x9 both count as sparse while 0x1 does not.
     */
    boolean isSparseStream() {
        return (this.attributes & STREAM_SPARSE_ATTRIBUTE) == STREAM_SPARSE_ATTRIBUTE;
    }
}
