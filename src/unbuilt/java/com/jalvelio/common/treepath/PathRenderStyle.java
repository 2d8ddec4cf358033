/*
 * Names the two path rendering conventions, Unix and Windows.
 */
package com.jalvelio.common.treepath;

public enum PathRenderStyle {
    UNIX, WINDOWS
}
