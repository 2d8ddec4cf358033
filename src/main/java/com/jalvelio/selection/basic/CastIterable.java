package com.jalvelio.selection.basic;

import java.util.Iterator;

/**
 * Lazy view over another iterable whose elements are cast to O on iteration.
 */
class CastIterable<I, O> implements Iterable<O> {
	private final Iterable<I> iterable;

	public CastIterable(Iterable<I> iterable) {
		this.iterable = iterable;
	}


	@Override
	public Iterator<O> iterator() {
		return new CastIterator<>(iterable.iterator());
	}
}
