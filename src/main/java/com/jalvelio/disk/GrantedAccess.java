/*
 * Kinds of access that can be granted: any, or write.
 */
package com.jalvelio.disk;

public enum GrantedAccess {
    ANY,
    WRITE
}
