/*
 * Attaches or detaches one key listener on a component and, recursively, on every descendant
 * present at call time, so a key pressed in whichever child has focus reaches the listener.
 * Children added later are not covered, and a null component or listener leaves everything
 * unchanged.
 */
package com.jalvelio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;

public class UiHotKeys {

	public static void addHotKeyListener(Component component, KeyListener listener) {
		if (component == null || listener == null) {
			return;
		}
		
		component.addKeyListener(listener);
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				addHotKeyListener(child, listener);
			}
		}
    }
	
	public static void removeHotKeyListener(Component component, KeyListener listener) {
		if (component == null || listener == null) {
			return;
		}
		
		component.removeKeyListener(listener);
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				removeHotKeyListener(child, listener);
			}
		}
	}
	
}
