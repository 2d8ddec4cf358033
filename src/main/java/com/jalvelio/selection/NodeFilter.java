/*
 * Fixes Filter's element type to SelectionNode and adds no members.
 */
package com.jalvelio.selection;

public interface NodeFilter extends Filter<SelectionNode> {

}
