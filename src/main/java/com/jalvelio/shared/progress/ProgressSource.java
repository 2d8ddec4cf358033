package com.jalvelio.shared.progress;

/**
 * Read-only view of progress: position out of total, plus a message.
 */
public interface ProgressSource {
	/**
	 * Used when it is not possible to approximate a total value because there is no reliable way to single out the elements that are running or processing 
	 */
	ProgressSource INDETERMINATE = new ProgressSource() {
		@Override
		public long getTotal() {
			// Total and position are both 0, so a ratio would be 0/0; readers must treat this as
			// no estimate.
			return 0;
		}

		@Override
		public long getPosition() {
			return 0;
		}

		@Override
		public String getMessage() {
			return "";
		}
	};


	/**
	 * @return The total value that <code>getPosition()</code> represents completion of.
	 */
	long getTotal();

	/**
	 * @return The value which when divided by the total value gives the fraction of progress.
	 */
	long getPosition();

	/**
	 * @return The message describing the progress.
	 */
	String getMessage();
}
