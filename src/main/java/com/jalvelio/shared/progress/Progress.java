package com.jalvelio.shared.progress;

/**
 * Represents the state of an operation with some level of progress reporting.
 */
public interface Progress extends ProgressSource {
	/**
	 * Clears the progress to the initial state.
	 * This sets <code>getPosition()</code> to <code>0</code> and <code>getTotal()</code> to <code>0</code>.
	 */
	void clear();

	/**
	 * Resets the progress.
	 * This sets <code>getPosition()</code> to <code>0</code> and <code>getTotal()</code> to <code>total</code>.
	 * 
	 * @param total
	 * 		The total value that <code>getPosition()</code> represents completion of.
	 */
	void reset(long total);

	/**
	 * Updates the current progress.
	 * 
	 * @param position
	 * 		The value which when divided by the total value gives the fraction of progress.
	 * 		It is the responsibility of the calling code to ensure that the value is always positive.
	 */
	void update(long position);

	/**
	 * Changes the message associated with this object to the specified value.
	 * The added message will be a constant string.
	 * <p>
	 * If a message source (e.g. {@link ProgressMessageSource}) has already been set, then this
	 * method will replace that source with a message that is a constant string.
	 *
	 * @param message
	 * 		The new message.
	 */
	void setMessage(String message);

	/**
	 * Sets the source of messages for this object.
	 * <p>
	 * The object calls back to the message source every time its own <code>getMessage()</code>
	 * function is called. This allows dynamic messages to get used instead of constant messages.
	 * <p>
	 * If <code>messageSource</code> is null, then a <code>NullPointerException</code> will be thrown.
	 *
	 * @param messageSource
	 * 		The new message source.
	 */
	void setMessageSource(ProgressMessageSource messageSource);
}
