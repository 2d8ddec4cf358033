/*
 * Declares one no-argument method with no result, so a lambda can implement it.
 */
package com.jalvelio.ui.macos;

public interface ListenerCommand {
	void doCommand();
}
