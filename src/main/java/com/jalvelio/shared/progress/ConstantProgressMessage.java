package com.jalvelio.shared.progress;

/**
 * A {@link ProgressMessageSource} which returns a constant message.
 */
class ConstantProgressMessage implements ProgressMessageSource {
	/**
	 * Shared instance that returns an empty message; it is the default source in ProgressImpl.
	 */
	static final ConstantProgressMessage Empty = new ConstantProgressMessage("");

	private final String message;

	/**
	 * Constructs a {@link ProgressMessageSource} which returns the specified message.
	 *
	 * @param message
	 * 		The message to be returned by <code>getMessage</code>.
	 */
	ConstantProgressMessage(String message) {
		// Kept as given, so a null message is returned as null.
		this.message = message;
	}

	/**
	 * Returns the message associated with this object.
	 */
	@Override
	public String getMessage() {
		return message;
	}
}
