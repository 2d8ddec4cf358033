/*
 * Supplies an Os on demand; empty() gives one with all six fields empty.
 */
package com.jalvelio.layout;

public interface OsDetailSupplier {

    static OsDetailSupplier empty() {
        return () -> new Os("", "", "", "", "", "");
    }

    Os get();
}
