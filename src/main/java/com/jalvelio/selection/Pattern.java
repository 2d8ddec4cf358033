package com.jalvelio.selection;

/**
 * A pattern used on matching the name of a file or node during the discovery process.
 *
 * This is a partially sealed class, subclasses should implement, visit and implement all visit methods.
 *
 * @see RegularExpressionPattern
 * @see WildcardPattern
 */
public interface Pattern {

    /**
     * Match a given text using this pattern.
     *
     * @param text Text to match (normally a simple filename: component of a path without directory separators).
     */
    boolean isMatch(String text);

    /**
     * Simple test whether case sensitivity mode is active or not.
     */
    boolean isCaseSensitive();

    /**
     * Accept a visitor to execute the correct method.
     */
    void accept(PatternVisitor visitor);
}
