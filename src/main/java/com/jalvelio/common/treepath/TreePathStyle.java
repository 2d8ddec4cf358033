/*
 * Pairs each platform with whether its path names compare case-sensitively and which rendering
 * style it uses; Linux and AIX are case-sensitive, OSX and Windows are not.
 */
package com.jalvelio.common.treepath;

public enum TreePathStyle {
    LINUX(true, PathRenderStyle.UNIX),
    AIX(true, PathRenderStyle.UNIX),
    /**
     * OSX is case-insensitive yet still renders in Unix style.
     */
    OSX(false, PathRenderStyle.UNIX),
    WINDOWS(false, PathRenderStyle.WINDOWS);

    private final boolean caseSensitive;
    private final PathRenderStyle renderStyle;

    TreePathStyle(boolean caseSensitive, PathRenderStyle renderStyle) {
        this.caseSensitive = caseSensitive;
        this.renderStyle = renderStyle;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public PathRenderStyle getRenderStyle() {
        return renderStyle;
    }
}
