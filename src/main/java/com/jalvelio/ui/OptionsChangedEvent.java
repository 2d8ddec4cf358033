package com.jalvelio.ui;

public enum OptionsChangedEvent {
	/**
	 * Single shared instance; the event carries no data.
	 */
	INSTANCE;
}
