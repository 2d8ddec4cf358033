package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * {@link Node} represents a named entry of a file system tree with an optional nested node and its child leaves.
 */
@JsonInclude(Include.NON_EMPTY)
public class Node {

	@JsonProperty(required = true)
	private final String name;

	/**
	 * Not final because setNode replaces it after construction, so a Node is mutable and can hold
	 * a chain of nested nodes.
	 */
	@JsonProperty(required = false)
	private Node node;

	@JsonProperty(required = false)
	private final List<Leaf> children;

	/**
	 * Creates an instance of a {@link Node}. See the member variable descriptions for a full description of the parameters.
	 */
	@JsonCreator
	public Node(@JsonProperty(value = "name") final String name,
				@JsonProperty(value = "node") final Node node,
				@JsonProperty(value = "children") final List<Leaf> children)
	{
		// The name is not null-checked here, unlike the leaf types.
		this.name = name;
		this.node = node;
		// A null list becomes an immutable empty list, so getChildren never returns null and
		// toString can call isEmpty safely.
		this.children = children == null ? Collections.emptyList() : children;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Replaces the nested node in place; a null removes it.
	 */
	public void setNode(final Node node)
	{
		this.node = node;
	}

	public Node getNode()
	{
		return node;
	}

	public List<Leaf> getChildren()
	{
		return children;
	}

	@Override
	public String toString()
	{
		return "Node{name='" +
				name +
				'\'' +
				(node != null ? ", node=" + node : "") +
				(!children.isEmpty() ? ", children=" + children : "") +
				'}';
	}

}
