/*
 * Holds a regular expression and a case flag as plain bean properties for JSON storage, and hands
 * itself to a PatternVisitor so callers act on it without checking its type.
 */
package com.jalvelio.selection.schema;

import java.util.Objects;

/**
 * Stored regular expression pattern and whether matching is case sensitive.
 */
public class RegexPattern extends Pattern {
    private String regex;
    private boolean caseSensitive;

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    @Override
    public void accept(PatternVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Equal only for the exact same class, equal regex strings (null equals only null) and the
     * same case flag; hashCode uses the same two parts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegexPattern that = (RegexPattern) o;
        return caseSensitive == that.caseSensitive && Objects.equals(regex, that.regex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regex, caseSensitive);
    }
}
