package com.jalvelio.selection.basic;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Lazy view over an ordered iterable that keeps only the elements strictly greater than the
 * element kept last, as the comparator tells: compare(lastKept, next) must be negative for next
 * to be kept. The first element is always kept.
 */
class StrictlyMonotonicIterable<T> implements Iterable<T> {
	private final Iterable<T> iterable;
	private final Comparator<? super T> comparator;

	StrictlyMonotonicIterable(Iterable<T> iterable, Comparator<? super T> comparator) {
		this.iterable = Preconditions.checkNotNull(iterable, "iterable");
		this.comparator = Preconditions.checkNotNull(comparator, "comparator");
	}

	@Override
	public Iterator<T> iterator() {
		// Each call gets a fresh source iterator and its own filtering state.
		final Iterator<T> iterator = iterable.iterator();
		return new AbstractIterator<T>() {
			// A flag is used instead of a null check on last, so a null first element is still
			// kept.
			private boolean first = true;
			private T last;

			@Override
			protected T computeNext() {
				while (iterator.hasNext()) {
					T next = iterator.next();
					// Equal elements are dropped as well: 1, 3, 3, 2, 4 yields 1, 3, 4.
					if (first || comparator.compare(last, next) < 0) {
						first = false;
						last = next;
						return next;
					}
				}
				return endOfData();
			}
		};
	}
}
