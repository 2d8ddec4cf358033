package com.jalvelio.shared.progress;

import com.google.common.base.Preconditions;

/**
 * Default implementation of a progress tracking object.
 */
public class ProgressImpl implements Progress {
	/**
	 * Starts in the same state that clear() leaves.
	 */
	private long position = 0;
	private long total = 0;
	/**
	 * Never null, so getMessage needs no null check.
	 */
	private ProgressMessageSource messageSource = ConstantProgressMessage.Empty;

	/**
	 * Clears the progress to the initial state.
	 * This sets <code>getPosition()</code> to <code>0</code> and <code>getTotal()</code> to <code>0</code>.
	 */
	@Override
	public void clear() {
		// The message source is kept; only the numbers are cleared.
		position = 0;
		total = 0;
	}

	/**
	 * @return The total value that <code>getPosition()</code> represents completion of.
	 */
	@Override
	public long getTotal() {
		return total;
	}

	/**
	 * @return The value which when divided by total gives the fraction of progress.
	 */
	@Override
	public long getPosition() {
		return position;
	}

	/**
	 * Returns the message associated with this object.
	 */
	@Override
	public String getMessage() {
		return messageSource.getMessage();
	}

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
	@Override
	public void setMessage(String message) {
		messageSource = new ConstantProgressMessage(message);
	}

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
	@Override
	public void setMessageSource(ProgressMessageSource messageSource) {
		// Rejects null, so getMessage cannot fail later.
		Preconditions.checkNotNull(messageSource, "messageSource");
		this.messageSource = messageSource;
	}

	/**
	 * Clears and resets the progress to the initial state and prepares to be used with 
	 * a new at total value.
	 * This sets <code>getPosition()</code> to <code>0</code> and <code>getTotal()</code> to the given value.
	 * 
	 * @param total
	 * 		The new total value that <code>getPosition()</code> represents completion of.
	 */
	@Override
	public void reset(long total) {
		// Position goes back to 0 so it never exceeds the new total.
		this.total = total;
		this.position = 0;
	}

	/**
	 * Updates the current progress.
	 * 
	 * @param position
	 * 		The current value which when divided by the total value gives the fraction of progress.
	 * 		It is the responsibility of the calling code to ensure that the value is always positive.
	 */
	@Override
	public void update(long position) {
		// Capped at total. Before reset, total is 0, so every update stores 0 or a negative value;
		// negative values are not clamped.
		this.position = Math.min(position, total);
	}
}
