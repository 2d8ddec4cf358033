/*
 * Single-method source of OsInfo, extended by SystemService.
 */
package com.jalvelio.common.system;

public interface OsInfoSupplier {
    OsInfo getInfo();
}
