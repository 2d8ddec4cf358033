/*
 * Declares one visit overload per concrete node type, so callers can branch on type without casts.
 */
package com.jalvelio.ui.systemstate;

interface SystemStateUiTreeEntryVisitor {
	void visit(SystemStateUiRoot root);
	void visit(SystemStateUiWriter writer);
}
