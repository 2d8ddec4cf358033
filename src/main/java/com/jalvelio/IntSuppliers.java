/*
 * Wraps an IntSupplier so that its value is computed once and then reused.
 */
package com.jalvelio;

import java.util.function.IntSupplier;

public class IntSuppliers {

    /**
     * A null boxed value means not yet computed; if the delegate throws, nothing is cached and the
     * next call tries again.
     */
    public static IntSupplier memorize(IntSupplier supplier) {
        return new IntSupplier() {
            private Integer value = null;

            @Override
            public int getAsInt() {
                if (value == null) {
                    value = supplier.getAsInt();
                }
                return value;
            }
        };
    }
}
