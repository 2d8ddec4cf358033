/*
 * Single-method source of an OsVersion alone, without the rest of OsInfo.
 */
package com.jalvelio.common.system;

public interface OsVersionSupplier {
    OsVersion getOsVersion();
}
