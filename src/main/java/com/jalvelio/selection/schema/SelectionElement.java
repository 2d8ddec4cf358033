/*
 * Base of the stored selection tree: keeps the element name shared by items and nodes, and has
 * Jackson write a "type" property of "item" or "node" that picks the subclass when reading. Null
 * fields, such as the name of an element standing for its parent path, are left out when writing.
 */
package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * An element of a stored selection tree, named relative to its parent. A null name stands for the
 * parent path itself.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({@JsonSubTypes.Type(name = "item", value = SelectionItem.class),
               @JsonSubTypes.Type(name = "node", value = SelectionNode.class)})
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class SelectionElement {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void accept(SelectionElementVisitor visitor);

    // getClass rather than instanceof keeps an item from ever equalling a node of the same name,
    // and lets subclasses cast the argument once this returned true.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(name, ((SelectionElement) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
