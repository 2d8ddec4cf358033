package com.jalvelio.selection.basic;

import java.util.Iterator;

/**
 * Iterator over another iterator whose elements are cast to O as they are returned; a wrong
 * element type shows as ClassCastException at the caller. Removal is passed through.
 */
class CastIterator<I, O> implements Iterator<O> {
	private final Iterator<I> iterator;

	CastIterator(Iterator<I> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	@SuppressWarnings("unchecked")
	public O next() {
		return (O) iterator.next();
	}

	@Override
	public void remove() {
		// Whatever the wrapped iterator throws from remove, such as UnsupportedOperationException,
		// reaches the caller unchanged.
		iterator.remove();
	}
}
