/*
 * Hands out List views that keep scan entries in memory and pass them to a ScanEntryCache when the
 * cache asks for them. Every list made by one service shares a single in-memory list and the same
 * cache. Creating a new list closes the cache and empties that list, so only the latest list holds
 * valid data. iterator yields cached entries before in-memory ones, and size and isEmpty combine
 * both sources. Only add, sort, clear, size, isEmpty and iterator are supported.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanEntry;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Provides ScanEntry lists whose entries may be cached to disk.
 */
public class ScanEntryListProviderService implements ScanEntryListProvider {

	private final ScanEntryCache scanEntryCache;
	/**
	 * Shared by every ScanEntryList this service creates, not one per list.
	 */
	private final List<ScanEntry> list = Lists.newArrayList();

	public ScanEntryListProviderService(ScanEntryCache scanEntryCache) {
		this.scanEntryCache = scanEntryCache;
	}

	/**
	 * @param containerPath for which we want to provide a list.
	 * @return new List
	 */
	@Override
	public List<ScanEntry> create(TreePath containerPath) {
		return new ScanEntryList(containerPath);
	}

	private class ScanEntryList implements List<ScanEntry> {

		private final TreePath containerPath;

		ScanEntryList(TreePath containerPath) {
			this.containerPath = containerPath;
			// Starting a list resets the shared state: cached data is closed and the in-memory
			// entries are dropped.
			scanEntryCache.close();
			list.clear();
		}

		@Override
		public void sort(Comparator<? super ScanEntry> comparator) {
			// Sorting only orders what is still in memory. If the cache already holds data, the
			// in-memory entries are handed to it first, and cached entries keep the cache's own
			// order.
			if (list.isEmpty()) {
				return;
			}
			if (scanEntryCache.isCached()) {
				scanEntryCache.cache(containerPath, list);
			}
			list.sort(comparator);
		}

		@Override
		public int size() {
			// Counts the entries in memory plus those the cache reports as cached.
			return list.size() + scanEntryCache.getCachedCount();
		}

		@Override
		public boolean isEmpty() {
			// A list is empty only when nothing is in memory and the cache holds nothing.
			return list.isEmpty() && !scanEntryCache.isCached();
		}

		@Override
		public boolean add(ScanEntry scanEntry) {
			list.add(scanEntry);
			// After each append, the cache decides from the current list whether to take it; add
			// returns true either way.
			if (scanEntryCache.shouldCache(list)) {
				scanEntryCache.cache(containerPath, list);
			}
			return true;
		}

		@Override
		public void clear() {
			// Clears both sources: the in-memory entries directly, and the cache through close.
			list.clear();
			scanEntryCache.close();
		}

		/**
		 * scanEntryCache.iterator() is called as soon as this method runs, and the in-memory list
		 * is walked after it. The list must not change while iterating, or its fail-fast iterator
		 * throws ConcurrentModificationException.
		 */
		@Nonnull
		@Override
		public Iterator<ScanEntry> iterator() {
			//cached entries first, then the in-memory entries
			return Iterators.concat(scanEntryCache.iterator(), list.iterator());
		}

		/**
		 * The index-based, bulk and lookup methods throw UnsupportedOperationException; callers
		 * may only append, sort, clear, count and iterate.
		 */
		@Override
		public boolean contains(Object o) {
			throw new UnsupportedOperationException("'contains' is unsupported on this collection");
		}

		@Nonnull
		@Override
		public Object[] toArray() {
			throw new UnsupportedOperationException("'toArray' is unsupported on this collection");
		}

		@Nonnull
		@Override
		public <T> T[] toArray(@Nonnull T[] a) {
			throw new UnsupportedOperationException("'toArray' is unsupported on this collection");
		}

		@Override
		public boolean remove(Object o) {
			throw new UnsupportedOperationException("'remove' is unsupported on this collection");
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			throw new UnsupportedOperationException("'containsAll' is unsupported on this collection");
		}

		@Override
		public boolean addAll(Collection<? extends ScanEntry> c) {
			throw new UnsupportedOperationException("'addAll' is unsupported on this collection");
		}

		@Override
		public boolean addAll(int index, Collection<? extends ScanEntry> c) {
			throw new UnsupportedOperationException("'addAll' is unsupported on this collection");
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			throw new UnsupportedOperationException("'removeAll' is unsupported on this collection");
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			throw new UnsupportedOperationException("'retainAll' is unsupported on this collection");
		}

		@Override
		public ScanEntry get(int index) {
			throw new UnsupportedOperationException("'get at index' is unsupported on this collection");
		}

		@Override
		public ScanEntry set(int index, ScanEntry element) {
			throw new UnsupportedOperationException("'set' is unsupported on this collection");
		}

		@Override
		public void add(int index, ScanEntry element) {
			throw new UnsupportedOperationException("'add at index' is unsupported on this collection");
		}

		@Override
		public ScanEntry remove(int index) {
			throw new UnsupportedOperationException("'remove' is unsupported on this collection");
		}

		@Override
		public int indexOf(Object o) {
			throw new UnsupportedOperationException("'indexOf' is unsupported on this collection");
		}

		@Override
		public int lastIndexOf(Object o) {
			throw new UnsupportedOperationException("'lastIndexOf' is unsupported on this collection");
		}

		@Nonnull
		@Override
		public ListIterator<ScanEntry> listIterator() {
			throw new UnsupportedOperationException("'listIterator' is unsupported on this collection");
		}

		@Nonnull
		@Override
		public ListIterator<ScanEntry> listIterator(int index) {
			throw new UnsupportedOperationException("'listIterator at index' is unsupported on this collection");
		}

		@Nonnull
		@Override
		public List<ScanEntry> subList(int fromIndex, int toIndex) {
			throw new UnsupportedOperationException("'subList' is unsupported on this collection");
		}
	}
}
