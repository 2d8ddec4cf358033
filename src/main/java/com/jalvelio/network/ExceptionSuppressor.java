package com.jalvelio.network;

import java.util.function.BiConsumer;

/**
 * Class to suppress multiple logging of the same exceptions.
 */
class ExceptionSuppressor {
	/**
	 * Interval, see {@link #handleOrSuppress(Throwable, BiConsumer)}.
	 */
	private final long suppressionTimeMs;
	/**
	 * Last exception handled by this instance in {@link #handleOrSuppress(Throwable, BiConsumer)}.
	 */
	private Throwable lastException;
	/**
	 * Last exception timestamp in {@link #handleOrSuppress(Throwable, BiConsumer)}.
	 */
	private long lastExceptionTimestampMs;
	/**
	 * Count of exceptions matching {@link #lastException}.
	 */
	private int exceptionRepeats;

	ExceptionSuppressor(long suppressionTimeMs) {
		this.suppressionTimeMs = suppressionTimeMs;
	}

	/**
	 * Reset state.
	 * <p>
	 * This method should be called in cases when suppression shouldn't interfere.
	 */
	void reset() {
		lastExceptionTimestampMs = 0;
		lastException = null;
		exceptionRepeats = 0;
	}

	/**
	 * Suppresses handling the exception for the configured time (see
	 * {@link #ExceptionSuppressor(long)}).
	 * <p>
	 * If an exception has the same exception chain as the last one and occurred within that time from the last occurrence - it
	 * is not handled anymore (but the internal repeats counter incremented).
	 * <p>
	 * If an exception with different chain is passed OR passed exception occurs after the suppression time expired - the
	 * consumer of {@code handler} is called with the passed exception and the number of repeats suppressed since the last
	 * handled exception plus one for the passed exception.
	 */
	void handleOrSuppress(Throwable ex, BiConsumer<Throwable, Integer> handler) {
		long now = System.currentTimeMillis();
		// The window counts from the last handled exception, not the last suppressed one. With
		// 5000 ms and the same chain at 0, 3000 and 6000 ms, the first is handled with 1, the
		// second is counted, and the third is handled with 2. After construction or reset the zero
		// timestamp puts the first call outside the window.
		if ((lastException == null || chainEquals(ex, lastException))
		        && now - lastExceptionTimestampMs <= suppressionTimeMs) {
			exceptionRepeats++;
		} else {
			// The count includes repeats of the previous chain, even when ex has a different
			// chain.
			handler.accept(ex, exceptionRepeats + 1 /* 1 for the ex itself */);
			lastException = ex;
			lastExceptionTimestampMs = now;
			exceptionRepeats = 0;
		}
	}

	/**
	 * Only exception classes are compared, messages are ignored.
	 */
	private static boolean chainEquals(Throwable a, Throwable b) {
		if (a == null && b == null) {
			return true;
		} else if (a != null && b != null) {
			if (!a.getClass().equals(b.getClass())) {
				return false;
			}
			return chainEquals(a.getCause(), b.getCause());
		} else {
			return false;
		}
	}

	/**
	 * Walks the causes outermost first and omits blank messages, e.g. "[java.io.IOException] x:
	 * [java.net.SocketException]". A null argument gives an empty string.
	 */
	static String chainMessage(Throwable ex) {
		StringBuilder sb = new StringBuilder();
		while (ex != null) {
			sb.append('[').append(ex.getClass().getName()).append(']');
			if (ex.getMessage() != null && !ex.getMessage().isBlank()) {
				sb.append(' ').append(ex.getMessage());
			}
			ex = ex.getCause();
			if (ex != null) {
				sb.append(": ");
			}
		}
		return sb.toString();
	}
}
