package com.jalvelio.common.treepath;

/**
 * Render styles of a path in this application.
 */
public enum PathRenderStyle {
    UNIX,
    WINDOWS
}
