/*
 * Converts runtime patterns into schema patterns by double dispatch. Each visit builds the
 * matching schema object and leaves it in a field that getPattern returns. An inverted pattern
 * recurses with a nested converter for the pattern it wraps, so nesting of any depth is
 * reproduced. getPattern returns null until a visit has run.
 */
package com.jalvelio.selection;

import com.jalvelio.selection.schema.RegexPattern;
import com.google.common.collect.Iterables;

public class PatternConverter implements PatternVisitor {
    com.jalvelio.selection.schema.Pattern pattern;

    public com.jalvelio.selection.schema.Pattern getPattern() {
        return this.pattern;
    }

    @Override
    public void visit(RegularExpressionPattern subject) {
        RegexPattern pattern = new RegexPattern();
        pattern.setRegex(subject.getRegularExpression());
        pattern.setCaseSensitive(subject.isCaseSensitive());
        this.pattern = pattern;
    }

    @Override
    public void visit(WildcardPattern subject) {
        com.jalvelio.selection.schema.WildcardPattern pattern = new com.jalvelio.selection.schema.WildcardPattern();
        // Wildcard strings are appended into the list that the new schema object exposes, keeping
        // their iteration order.
        Iterables.addAll(pattern.getPattern(), subject.getPatternStrings());
        pattern.setCaseSensitive(subject.isCaseSensitive());
        this.pattern = pattern;
    }

    @Override
    public void visit(InvertedPattern subject) {
        PatternConverter converter = new PatternConverter();
        subject.getPattern().accept(converter);
        com.jalvelio.selection.schema.InvertedPattern pattern = new com.jalvelio.selection.schema.InvertedPattern();
        pattern.setPattern(converter.getPattern());
        this.pattern = pattern;
    }
}
