package com.jalvelio.shared.progress;

/**
 * A message source object for progress messages.
 */
public interface ProgressMessageSource {
	/**
	 * @return The message.
	 */
	String getMessage();
}
