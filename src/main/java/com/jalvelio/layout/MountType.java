/*
 * Lists the three mount kinds, stored as bytes 0, 1 and 2.
 */
package com.jalvelio.layout;

public enum MountType {
    ROOT,

    RELATIVE,

    META
}
