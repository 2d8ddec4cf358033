package com.jalvelio.selection.schema;

/**
 * One visit method per stored pattern kind.
 */
public interface PatternVisitor {
    /**
     * A new pattern kind needs a method here and a subtype entry on Pattern.
     */
    void visit(WildcardPattern pattern);

    void visit(RegexPattern pattern);

    void visit(InvertedPattern pattern);
}
