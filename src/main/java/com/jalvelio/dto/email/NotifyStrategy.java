/*
 * Four notification strategies, each with an integer id equal to its declaration position.
 */
package com.jalvelio.dto.email;

public enum NotifyStrategy {

	ALWAYS(0), WARNINGS(1), FAILED(2), NEVER(3);

	private int id;

	NotifyStrategy(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
