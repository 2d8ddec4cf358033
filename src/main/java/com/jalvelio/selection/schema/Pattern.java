package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Stored form of a name pattern; the JSON "type" property tells the kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({@JsonSubTypes.Type(name = "wildcard", value = WildcardPattern.class),
               @JsonSubTypes.Type(name = "regex", value = RegexPattern.class),
               @JsonSubTypes.Type(name = "inverted", value = InvertedPattern.class)})
public abstract class Pattern {

    // Stored patterns carry the JSON type names above. Renaming one makes stored patterns of that
    // kind unreadable.
    public abstract void accept(PatternVisitor visitor);
}
