package com.jalvelio.selection;

/**
 * One visit method per pattern class; a new Pattern class needs a method here.
 */
public interface PatternVisitor {
    /**
     * Visit a regular expression pattern.
     */
    void visit(RegularExpressionPattern pattern);

    /**
     * Visit a wildcard pattern.
     */
    void visit(WildcardPattern pattern);

    /**
     * Visit an inverted pattern.
     */
    void visit(InvertedPattern pattern);
}
