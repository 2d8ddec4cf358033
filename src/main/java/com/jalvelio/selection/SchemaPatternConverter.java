/*
 * Converts schema patterns back into runtime patterns, the reverse of PatternConverter, storing
 * each result for getPattern. An inverted pattern first converts the pattern it wraps with a
 * nested converter. Wildcard string lists are copied into an array, and case sensitivity carries
 * over for both wildcard and regex patterns.
 */
package com.jalvelio.selection;

import com.jalvelio.selection.schema.RegexPattern;

public class SchemaPatternConverter implements com.jalvelio.selection.schema.PatternVisitor {
    private Pattern pattern;

    public Pattern getPattern() {
        return this.pattern;
    }

    @Override
    public void visit(com.jalvelio.selection.schema.InvertedPattern subject) {
        SchemaPatternConverter converter = new SchemaPatternConverter();
        subject.getPattern().accept(converter);
        this.pattern = new com.jalvelio.selection.InvertedPattern(converter.getPattern());
    }

    @Override
    public void visit(com.jalvelio.selection.schema.WildcardPattern subject) {
        this.pattern = new com.jalvelio.selection.WildcardPattern(
            subject.getPattern().toArray(new String[subject.getPattern().size()]),
            subject.isCaseSensitive());
    }

    @Override
    public void visit(RegexPattern subject) {
        this.pattern = new com.jalvelio.selection.RegularExpressionPattern(
            subject.getRegex(),
            subject.isCaseSensitive());
    }
}
